/* Stand-in for WebLogic Server's domain configuration (host, not part of this project): reads config.xml into a
   ConfigBean tree, and activates an edited copy by sending its difference to the descriptor's listeners. */
package weblogic.management.internal;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import weblogic.descriptor.BeanUpdateEvent;
import weblogic.descriptor.BeanUpdateEvent.PropertyUpdate;
import weblogic.descriptor.Descriptor;
import weblogic.descriptor.DescriptorBean;
import weblogic.descriptor.DescriptorDiff;
import weblogic.descriptor.DescriptorUpdateRejectedException;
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

    /** A deep copy of the bean tree with a descriptor of its own (no listeners), to be edited and activated. */
    public DomainConfig copy() {
        return new DomainConfig(copy(root, new Descriptor()));
    }

    private static ConfigBean copy(ConfigBean bean, Descriptor descriptor) {
        ConfigBean copy = new ConfigBean(bean.kind, descriptor);
        synchronized (bean) {
            copy.attributes.putAll(bean.attributes);
            bean.children.forEach(child -> copy.addChild(copy(child, null)));
        }
        return copy;
    }

    /** The root bean (the domain). */
    public ConfigBean root() {
        return root;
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

    /**
     * Activates {@code edited} (an edited {@link #copy()} or a config.xml read anew): its difference from this
     * configuration goes to the descriptor's update listeners, which may veto it. Unless vetoed, {@code applying} runs,
     * then this tree takes on the edits in place (beans in both keep their identity and take the edited values; added
     * beans move over from {@code edited}, which is spent), then the listeners activate the change.
     */
    public void activate(DomainConfig edited, Runnable applying) throws DescriptorUpdateRejectedException {
        DescriptorDiff diff = new DescriptorDiff();
        diff(root, edited.root, diff);
        root.getDescriptor().update(diff, () -> {
            applying.run();
            merge(root, edited.root);
        });
    }

    /** Adds the events of {@code current}'s subtree, children first; in each: removals, changed values, additions. */
    private static void diff(ConfigBean current, ConfigBean proposed, DescriptorDiff diff) {
        List<PropertyUpdate> updates = new ArrayList<>();
        for (ConfigBean child : current.children) {
            if (match(proposed, child) == null) {
                updates.add(new PropertyUpdate(childProperty(current, child), PropertyUpdate.REMOVE, child.as(DescriptorBean.class)));
            }
        }
        Set<String> properties = new TreeSet<>(current.attributes.keySet());
        properties.addAll(proposed.attributes.keySet());
        for (String property : properties) {
            if (!Objects.equals(current.attributes.get(property), proposed.attributes.get(property))) {
                updates.add(new PropertyUpdate(property));
            }
        }
        for (ConfigBean child : proposed.children) {
            ConfigBean match = match(current, child);
            if (match == null) {
                updates.add(new PropertyUpdate(childProperty(current, child), PropertyUpdate.ADD, child.as(DescriptorBean.class)));
            } else {
                diff(match, child, diff);
            }
        }
        if (!updates.isEmpty()) {
            diff.add(new BeanUpdateEvent(current.as(DescriptorBean.class), proposed.as(DescriptorBean.class),
                    updates.toArray(new PropertyUpdate[0])));
        }
    }

    /** The child of {@code parent} of the kind and name of {@code child} (of its kind only, if always present). */
    private static ConfigBean match(ConfigBean parent, ConfigBean child) {
        boolean always = ALWAYS_PRESENT.getOrDefault(parent.kind, List.of()).contains(child.kind);
        for (ConfigBean candidate : parent.children) {
            if (candidate.kind.equals(child.kind) && (always || Objects.equals(candidate.getName(), child.getName()))) {
                return candidate;
            }
        }
        return null;
    }

    /** The property a child is held under: plural ("Triggers") where its parent's interface has an array of them. */
    private static String childProperty(ConfigBean parent, ConfigBean child) {
        for (Class<?> type : parent.as(DescriptorBean.class).getClass().getInterfaces()) {
            for (Method method : type.getMethods()) {
                if (method.getReturnType().isArray() && method.getName().matches("get" + child.kind + "e?s")) {
                    return method.getName().substring(3);
                }
            }
        }
        return child.kind;
    }

    /** Makes {@code current} equal to {@code proposed}, keeping the beans both have. */
    private static void merge(ConfigBean current, ConfigBean proposed) {
        synchronized (current) {
            current.attributes.clear();
            current.attributes.putAll(proposed.attributes);
            current.children.removeIf(child -> match(proposed, child) == null);
            for (ConfigBean child : new ArrayList<>(proposed.children)) {
                ConfigBean match = match(current, child);
                if (match == null) {
                    current.addChild(child);
                } else {
                    merge(match, child);
                }
            }
        }
    }
}
