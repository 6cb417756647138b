/* Stand-in for WebLogic Server's domain configuration (host, not part of this project): reads config.xml into a
   ConfigBean tree. */
package weblogic.management.internal;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import weblogic.descriptor.Descriptor;
import weblogic.management.configuration.DomainMBean;

/**
 * The domain configuration. In config.xml (WebLogic's element names) an element with child elements is a bean and an
 * element holding only text is an attribute; element names become property names ({@code file-open} is FileOpen,
 * {@code resource-manager-ref} is ResourceManagerRef). As in WebLogic, a domain always has its resource management and
 * a resource manager always has its restart-loop protection, even when config.xml leaves them out.
 */
public final class DomainConfig {

    /** Child beans every bean of a kind has. */
    private static final Map<String, List<String>> ALWAYS_PRESENT = Map.of(
            "Domain", List.of("ResourceManagement"),
            "ResourceManager", List.of("RestartLoopProtection"));

    private final ConfigBean root;

    private DomainConfig(ConfigBean root) {
        this.root = root;
    }

    /** Reads a config.xml. */
    public static DomainConfig read(File configXml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element domain = factory.newDocumentBuilder().parse(configXml).getDocumentElement();
        return new DomainConfig(toBean(domain, new Descriptor()));
    }

    public DomainMBean getDomain() {
        return root.as(DomainMBean.class);
    }

    /** The name of the domain's administration server (config.xml's admin-server-name), by default AdminServer. */
    public String getAdminServerName() {
        String name = root.attributes.get("AdminServerName");
        return name == null || name.isEmpty() ? "AdminServer" : name;
    }

    private static ConfigBean toBean(Element element, Descriptor descriptor) {
        ConfigBean bean = new ConfigBean(propertyName(element), descriptor);
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                Element child = (Element) node;
                if (hasChildElements(child)) {
                    bean.addChild(toBean(child, null));
                } else {
                    bean.attributes.put(propertyName(child), child.getTextContent().trim());
                }
            }
        }
        for (String kind : ALWAYS_PRESENT.getOrDefault(bean.kind, List.of())) {
            if (bean.children(kind).isEmpty()) {
                ConfigBean child = new ConfigBean(kind, null);
                child.attributes.put("Name", bean.getName());
                bean.addChild(child);
            }
        }
        return bean;
    }

    private static boolean hasChildElements(Element element) {
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                return true;
            }
        }
        return false;
    }

    private static String propertyName(Element element) {
        String name = element.getLocalName() != null ? element.getLocalName() : element.getNodeName();
        StringBuilder property = new StringBuilder();
        for (String word : name.split("-")) {
            if (!word.isEmpty()) {
                property.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return property.toString();
    }
}
