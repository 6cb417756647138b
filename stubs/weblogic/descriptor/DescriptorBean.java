/* Stand-in for WebLogic Server's weblogic.descriptor.DescriptorBean (host API, not part of this project). */
package weblogic.descriptor;

/**
 * A bean of a descriptor tree: knows its descriptor and its parent bean.
 */
public interface DescriptorBean {

    /** The descriptor (the whole tree) this bean belongs to. */
    Descriptor getDescriptor();

    /** The bean holding this one, or null for the root. */
    DescriptorBean getParentBean();
}
