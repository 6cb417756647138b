/*
 * Keeps, for one partition, a map from resource name to a tuple that holds that resource's domain
 * wrapper and three lists: constraints, notifications and FS notifications, each found by trigger
 * name. Each add method first fetches the tuple for the resource name, or creates and stores an
 * empty one. Because of this, constraints or notifications can arrive before the wrapper, and the
 * tuple then holds a null wrapper until addResourceDomainWrappers sets it. Removing a single
 * constraint or notification detaches it in three places: the tuple's list, the entry's own action
 * through removeAction, and the wrapper if one is set. Neither the map nor the lists are
 * synchronized here.
 */
package com.oracle.weblogic.rcm.framework.core;

import com.oracle.weblogic.rcm.ResourceDomainWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Class represent resource-manager for every partition.
 */
public class PartitionResourceManager {

    /**
     * Set and read only through setResourceManager and getResourceManager; no other method in this
     * class reads it.
     */
    String resourceManager;   //resource-manager name


    /**
     * Internal class maps a resource to its domain wrapper, constraints and notifications
     */
    private class ResourceToRITuple {

        /**
         * Entries are appended without a duplicate check, and a lookup by trigger name returns the
         * first entry whose getName matches, so a second entry with the same name stays hidden
         * until the first is removed.
         */
        List<RCMConstraint> constraintActions;
        List<RCMNotification> notificationActions;
        List<RCMNotification> fsNotificationActions;
        /**
         * Null until a wrapper is set; a tuple created by adding a constraint or notification
         * starts without one.
         */
        ResourceDomainWrapper resourceDomainWrapper;

        private ResourceDomainWrapper getResourceDomainWrapper() {
            return resourceDomainWrapper;
        }

        private void setResourceDomainWrapper(ResourceDomainWrapper resourceDomainWrapper) {
            this.resourceDomainWrapper = resourceDomainWrapper;
        }

        ResourceToRITuple() {
            notificationActions = new ArrayList<>();
            constraintActions = new ArrayList<>();
            fsNotificationActions = new ArrayList<>();
        }

        private void setRcmConstraints(RCMConstraint rcmConstraint) {
            constraintActions.add(rcmConstraint);
        }

        private void removeRcmConstraint(RCMConstraint rcmConstraint) {
            // List.remove drops only the first element equal to the argument, so a duplicate added
            // twice needs two removals.
            constraintActions.remove(rcmConstraint);
        }

        /**
         * Linear scan that returns null when no entry has this name or the list is empty.
         */
        private RCMConstraint getRcmConstraint(String triggerName) {
            for (RCMConstraint constraintAction : constraintActions) {
                if (constraintAction.getName().equals(triggerName)) {
                    return constraintAction;
                }
            }
            return null;
        }

        private void setRcmNotifications(RCMNotification rcmNotification) {
            notificationActions.add(rcmNotification);
        }

        private void removeRcmNotification(RCMNotification rcmNotification) {
            notificationActions.remove(rcmNotification);
        }

        private RCMNotification getRcmNotification(String triggerName) {
            for (RCMNotification notificationAction : notificationActions) {
                if (notificationAction.getName().equals(triggerName)) {
                    return notificationAction;
                }
            }
            return null;
        }

        private void setRcmFSNotifications(RCMNotification rcmNotification) {
            fsNotificationActions.add(rcmNotification);
        }

        private void removeRcmFSNotification(RCMNotification rcmNotification) {
            fsNotificationActions.remove(rcmNotification);
        }

        private RCMNotification getRcmFSNotification(String triggerName) {
            for (RCMNotification notificationAction : fsNotificationActions) {
                if (notificationAction.getName().equals(triggerName)) {
                    return notificationAction;
                }
            }
            return null;
        }

    }

    /**
     * Map to track all resource-domains in the partition
     */
    Map<String, ResourceToRITuple> resourceToRITupleMap;


    PartitionResourceManager() {
        resourceToRITupleMap = new HashMap<>();
    }

    /**
     * True whenever a tuple is stored under the name, even if it has no wrapper yet: after only
     * addRCMConstraint("r1", c), this returns true for "r1" while getResourceDomainWrapper("r1")
     * returns null.
     */
    public boolean isResourceDomainExist(String resourceDomainName) {
        if (resourceToRITupleMap.get(resourceDomainName) != null) {
            return true;
        }
        return false;
    }

    public ResourceDomainWrapper getResourceDomainWrapper(String resourceName) {
        ResourceToRITuple resourceToRITuple = resourceToRITupleMap.get(resourceName);
        if (resourceToRITuple != null) {
            return resourceToRITuple.getResourceDomainWrapper();
        }
        return null;
    }

    /**
     * Builds a new list on each call from the tuples that have a wrapper, skipping those created
     * only by constraint or notification adds; the order follows HashMap iteration, which is
     * unspecified.
     */
    public List<ResourceDomainWrapper> getResourceDomainWrappers() {
        List<ResourceDomainWrapper> resourceDomainWrapperList = new ArrayList<>();
        Iterator it = resourceToRITupleMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            ResourceToRITuple resourceToRITuple = (ResourceToRITuple) pair.getValue();
            if (resourceToRITuple.getResourceDomainWrapper() != null) {
                resourceDomainWrapperList.add(resourceToRITuple.getResourceDomainWrapper());
            }

        }
        return resourceDomainWrapperList;
    }

    /**
     * Replaces the wrapper of an existing tuple and keeps its constraint and notification lists,
     * or stores a new tuple that holds only the wrapper.
     */
    public void addResourceDomainWrappers(String resourceName, ResourceDomainWrapper resourceDomainWrapper) {
        boolean found = false;
        ResourceToRITuple resourceToRITuple = resourceToRITupleMap.get(resourceName);
        if (resourceToRITuple != null) {
            resourceToRITuple.setResourceDomainWrapper(resourceDomainWrapper);
            found = true;
        }
        if (!found) {
            resourceToRITuple = new ResourceToRITuple();
            resourceToRITuple.setResourceDomainWrapper(resourceDomainWrapper);
            resourceToRITupleMap.put(resourceName, resourceToRITuple);
        }
    }

    /**
     * Drops the whole tuple for the key, so its constraint and notification lists go with it;
     * removeAction is not called and no wrapper is touched here.
     */
    public void removeResourceDomainWrappersForResourceType(String resourceName) {
        resourceToRITupleMap.remove(resourceName);
    }

    /**
     * Matches on the wrapper's getName rather than on the map key, skips tuples without a wrapper,
     * and stops after the first match, so if two keys hold wrappers with the same name, only one
     * tuple is removed per call.
     */
    public void removeResourceDomainWrappers(String resourceDomainName) {
        Iterator it = resourceToRITupleMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            ResourceToRITuple resourceToRITuple = (ResourceToRITuple) pair.getValue();
            if (resourceToRITuple.getResourceDomainWrapper() != null
                    && resourceToRITuple.getResourceDomainWrapper().getName().equals(resourceDomainName)) {
                it.remove();
                break;
            }
        }
    }

    /**
     * Creates the tuple on first use of this resource name; the wrapper is not told about the
     * constraint here.
     */
    public void addRCMConstraint(String resourceName, RCMConstraint rcmConstraint) {
        ResourceToRITuple resourceToRITuple = resourceToRITupleMap.get(resourceName);
        if (resourceToRITuple != null) {
            resourceToRITuple.setRcmConstraints(rcmConstraint);
        } else {
            resourceToRITuple = new ResourceToRITuple();
            resourceToRITuple.setRcmConstraints(rcmConstraint);
            resourceToRITupleMap.put(resourceName, resourceToRITuple);
        }
    }

    public RCMConstraint getRCMConstraint(String resourceName, String triggerName) {
        ResourceToRITuple resourceToRITuple = resourceToRITupleMap.get(resourceName);
        if (resourceToRITuple != null) {
            return resourceToRITuple.getRcmConstraint(triggerName);
        }
        return null;
    }

    /**
     * Does nothing unless both the tuple and a constraint with this trigger name exist. Otherwise
     * the first matching constraint is removed from the tuple, asked to remove its action under
     * the same trigger name, and then removed from the wrapper when one is set.
     */
    public void removeRCMConstraint(String resourceName, String triggerName) {
        ResourceToRITuple resourceToRITuple = resourceToRITupleMap.get(resourceName);
        RCMConstraint rcmConstraint = getRCMConstraint(resourceName, triggerName);
        if (resourceToRITuple != null && rcmConstraint != null) {
            resourceToRITuple.removeRcmConstraint(rcmConstraint);
            rcmConstraint.removeAction(triggerName);
            ResourceDomainWrapper resourceDomainWrapper = getResourceDomainWrapper(resourceName);
            if (resourceDomainWrapper != null) {
                resourceDomainWrapper.removeConstraint(rcmConstraint);
            }
        }
    }

    public void addRCMNotification(String resourceName, RCMNotification rcmNotification) {
        ResourceToRITuple resourceToRITuple = resourceToRITupleMap.get(resourceName);
        if (resourceToRITuple != null) {
            resourceToRITuple.setRcmNotifications(rcmNotification);
        } else {
            resourceToRITuple = new ResourceToRITuple();
            resourceToRITuple.setRcmNotifications(rcmNotification);
            resourceToRITupleMap.put(resourceName, resourceToRITuple);
        }
    }

    public RCMNotification getRCMNotification(String resourceName, String triggerName) {
        ResourceToRITuple resourceToRITuple = resourceToRITupleMap.get(resourceName);
        if (resourceToRITuple != null) {
            return resourceToRITuple.getRcmNotification(triggerName);
        }
        return null;
    }

    /**
     * Takes the same three steps as removeRCMConstraint, applied to the notification list and the
     * wrapper's removeNotification.
     */
    public void removeRCMNotification(String resourceName, String triggerName) {
        ResourceToRITuple resourceToRITuple = resourceToRITupleMap.get(resourceName);
        RCMNotification rcmNotification = getRCMNotification(resourceName, triggerName);
        if (resourceToRITuple != null && rcmNotification != null) {
            resourceToRITuple.removeRcmNotification(rcmNotification);
            rcmNotification.removeAction(triggerName);
            ResourceDomainWrapper resourceDomainWrapper = getResourceDomainWrapper(resourceName);
            if (resourceDomainWrapper != null) {
                resourceDomainWrapper.removeNotification(rcmNotification);
            }
        }
    }

    /**
     * FS notifications go in their own list, so getRCMNotification never finds them and
     * getRCMFSNotification never finds plain notifications.
     */
    public void addRCMFSNotification(String resourceName, RCMNotification rcmNotification) {
        ResourceToRITuple resourceToRITuple = resourceToRITupleMap.get(resourceName);
        if (resourceToRITuple != null) {
            resourceToRITuple.setRcmFSNotifications(rcmNotification);
        } else {
            resourceToRITuple = new ResourceToRITuple();
            resourceToRITuple.setRcmFSNotifications(rcmNotification);
            resourceToRITupleMap.put(resourceName, resourceToRITuple);
        }
    }

    public RCMNotification getRCMFSNotification(String resourceName, String triggerName) {
        ResourceToRITuple resourceToRITuple = resourceToRITupleMap.get(resourceName);
        if (resourceToRITuple != null) {
            return resourceToRITuple.getRcmFSNotification(triggerName);
        }
        return null;
    }

    /**
     * Uses the FS list for lookup and removal, but calls the wrapper's removeNotification, the
     * same call that removeRCMNotification makes.
     */
    public void removeRCMFSNotification(String resourceName, String triggerName) {
        ResourceToRITuple resourceToRITuple = resourceToRITupleMap.get(resourceName);
        RCMNotification rcmNotification = getRCMFSNotification(resourceName, triggerName);
        if (resourceToRITuple != null && rcmNotification != null) {
            resourceToRITuple.removeRcmFSNotification(rcmNotification);
            rcmNotification.removeAction(triggerName);
            ResourceDomainWrapper resourceDomainWrapper = getResourceDomainWrapper(resourceName);
            if (resourceDomainWrapper != null) {
                resourceDomainWrapper.removeNotification(rcmNotification);
            }
        }
    }


    public String getResourceManager() {
        return resourceManager;
    }

    public void setResourceManager(String resourceManager) {
        this.resourceManager = resourceManager;
    }
}
