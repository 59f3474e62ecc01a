package com.ixdavan.common.utils;

/**
 * Event posted on the EventBus. Receivers read the type (1 cart JSON, 2 cart quantities, 3
 * customer JSON, ...) and check the object's class before casting it.
 */
public class SSBusMessage {

    private final int type;
    private final Object object;

    public SSBusMessage(int type, Object object) {
        this.type = type;
        this.object = object;
    }

    public int getType() {
        return type;
    }

    public Object getObject() {
        return object;
    }
}
