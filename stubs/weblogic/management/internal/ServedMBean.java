/* Stand-in for WebLogic Server's MBean serving (host, not part of this project): what the generic MBeans of the
   stand-in server share. */
package weblogic.management.internal;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.DynamicMBean;

/** A served MBean: several attributes are read or written one by one, leaving out those that fail. */
abstract class ServedMBean implements DynamicMBean {

    @Override
    public AttributeList getAttributes(String[] attributes) {
        AttributeList list = new AttributeList();
        for (String attribute : attributes) {
            try {
                list.add(new Attribute(attribute, getAttribute(attribute)));
            } catch (Exception e) {
                // left out, as the JMX contract says
            }
        }
        return list;
    }

    @Override
    public AttributeList setAttributes(AttributeList attributes) {
        AttributeList set = new AttributeList();
        for (Attribute attribute : attributes.asList()) {
            try {
                setAttribute(attribute);
                set.add(attribute);
            } catch (Exception e) {
                // left out, as the JMX contract says
            }
        }
        return set;
    }
}
