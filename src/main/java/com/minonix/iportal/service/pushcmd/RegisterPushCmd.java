/*
 * Registers each push command handler with CommandFactory. init must run before push messages
 * arrive; otherwise MessageExplainer finds no executor and only logs the command as unknown.
 */
package com.minonix.iportal.service.pushcmd;

import com.minonix.iportal.broadcast.Command;
import com.minonix.iportal.broadcast.CommandExecutor;
import com.minonix.iportal.broadcast.CommandFactory;

public class RegisterPushCmd {
	public static void init() {
		register("forceOffLine", new ForceOffLineCmd());

	}

	private static void register(String cmd, CommandExecutor executor) {
		// The registration key is a Command that carries only the method name, with no parameters.
		Command command = new Command();
		command.setMethod(cmd);
		CommandFactory.getInstance().registerCommand(command, executor);
	}
}
