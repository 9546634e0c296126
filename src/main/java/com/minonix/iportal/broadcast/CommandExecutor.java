/*
 * Contract for an object that carries out one received Command.
 */
package com.minonix.iportal.broadcast;

/**
 * 远程命令管理器的信息接口
 */
public interface CommandExecutor {
    void execute(Command cmd);
}
