package com.talnoro.ghviewer.plugins.perfmon.counterpath;

/**
 * A Performance Object is a part of a counter path that represents a specific object that the counter is attempting to monitor, be it a service, a process or maybe even hardware. It can be formatted as: <performance_object>[(parent_instance/instance#index)]
 *
 */
public class PerformanceObject extends AbstractCounterPathElement {

    /**
     * Any of these may be null. The parent instance and index are only rendered when the object
     * instance is non-null.
     */
    private final String m_parentInstance;
    private final String m_objectInstance;
    private final Integer m_instanceIndex;

    /**
     * @param objectName same as super
     */
    public PerformanceObject(final String objectName, final String parentInstance, final String objectInstance, final Integer instanceIndex) {
        super(objectName);

        this.m_parentInstance = parentInstance;
        this.m_objectInstance = objectInstance;
        this.m_instanceIndex = instanceIndex;
    }

    public String getParentInstance() {
        return this.m_parentInstance;
    }

    public String getObjectInstance() {
        return this.m_objectInstance;
    }

    public Integer getInstanceIndex() {
        return this.m_instanceIndex;
    }

    @Override
    public String getElementDisplay() {
        // Example: "Process(svc/app#2)", or just "Process" when there is no object instance.
        final StringBuilder b = new StringBuilder();

        b.append(getName());
        b.append(buildInstanceString(true));

        return b.toString();
    }

    /**
     * Returns an empty string when the object instance is null, even if a parent or index is set.
     * With withBraces false the example above gives "svc/app#2".
     */
    public String buildInstanceString(final boolean withBraces) {
        final StringBuilder b = new StringBuilder();

        if (this.m_objectInstance != null) {
            if (withBraces) {
                b.append(CounterPathElementConstants.BEGINNING_INSTANCE);
            }
            if (this.m_parentInstance != null) {
                b.append(this.m_parentInstance);
                b.append(CounterPathElementConstants.PARENT_INSTANCE_SEPARATOR);
            }
            b.append(this.m_objectInstance);
            if (this.m_instanceIndex != null) {
                b.append(CounterPathElementConstants.SAME_INSTANCE_SEPARATOR);
                b.append(this.m_instanceIndex);
            }
            if (withBraces) {
                b.append(CounterPathElementConstants.END_INSTANCE);
            }
        }

        return b.toString();
    }

}
