/*
 * Single shared registry that maps a Command's method string to the executor that handles it;
 * registration and lookup both key on getMethod(), so registering the same method again replaces
 * the earlier executor.
 */
package com.minonix.iportal.broadcast;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 远程命令工厂类（工厂模式）
 */
public class CommandFactory {

    private static final CommandFactory INSTANCE = new CommandFactory();

    private Map<String, CommandExecutor> cmdList = new LinkedHashMap<String, CommandExecutor>();

    public static CommandFactory getInstance() {
        return INSTANCE;
    }

    public void registerCommand(Command cmd, CommandExecutor exe) {
        cmdList.put(cmd.getMethod(), exe);
    }

    public CommandExecutor getCommandExecutor(Command cmd) {
        // Returns null when no executor was registered for this command's method.
        return cmdList.get(cmd.getMethod());
    }
}
