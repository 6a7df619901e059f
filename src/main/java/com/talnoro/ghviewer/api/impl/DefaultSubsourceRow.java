/*
 * Collects one row of counter values onto a Message given at construction, adding one message
 * field per call. Each addValue overload hands its counter id and typed value to
 * MessageFactory.newMessageField and appends the resulting field.
 */
package com.talnoro.ghviewer.api.impl;

import com.talnoro.a3.a3core.Message;
import com.talnoro.ghviewer.api.ISubsourceRow;
import com.talnoro.ghviewer.utils.MessageFactory;

import java.util.Date;

public class DefaultSubsourceRow implements ISubsourceRow {
    private Message m_msg;

    /**
     * Package-private, so only this package creates rows. The reference is stored as given, not
     * copied, so every added field appears on the caller's message.
     */
    DefaultSubsourceRow(Message msg) {
        m_msg = msg;
    }

    @Override
    public void addValue(String counterId, long value) {
        m_msg.add(MessageFactory.newMessageField(counterId, value) );
    }

    @Override
    public void addValue(String counterId, String value) {
        m_msg.add(MessageFactory.newMessageField(counterId, value) );
    }

    @Override
    public void addValue(String counterId, double value) {
        m_msg.add(MessageFactory.newMessageField(counterId, value) );
    }

    @Override
    public void addValue(String counterId, boolean value) {
        m_msg.add(MessageFactory.newMessageField(counterId, value) );
    }

    @Override
    public void addValue(String counterId, Date value) {
        m_msg.add(MessageFactory.newMessageField(counterId, value) );
    }
}
