package com.weldevex.eventsdispatcher.msgs;

/**
 * Marks a message that travels as an event through DYEventsDispatcher.
 */
public interface DYEventBaseMsgItf {
}
