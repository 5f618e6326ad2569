// Stand-in for the toolkit's action dispatcher: calls the target's public no-argument method
// named by the event's action command.
package com.sun.kvem.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;

public class ActionReflector implements ActionListener {
    private final Object target;

    public ActionReflector(Object target) {
        this.target = target;
    }

    public void actionPerformed(ActionEvent e) {
        try {
            target.getClass().getMethod(e.getActionCommand()).invoke(target);
        } catch (InvocationTargetException ex) {
            throw new RuntimeException(ex.getCause());
        } catch (Exception ex) {
            throw new IllegalArgumentException("No action " + e.getActionCommand(), ex);
        }
    }
}
