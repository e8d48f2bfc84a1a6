package com.quatator.security.credentials;

import com.quatator.security.encryption.BuiltinEncryptionAgent;

/**
 * Built-in credentials agent.
 */
public final class BuiltinCredentialsAgent extends CredentialsAgent {

	/**
	 * Main method of the agent. The arguments are handed to the built-in
	 * encryption agent.
	 *
	 * @param args -
	 *            command-line arguments.
	 */
	public static void main(final String[] args) {
		// The class name is passed along with the arguments, so the encryption agent's
		// command-line handling runs under this agent's name.
		BuiltinEncryptionAgent.processCommandLineArgs(args, BuiltinCredentialsAgent.class.getName());
	}
}
