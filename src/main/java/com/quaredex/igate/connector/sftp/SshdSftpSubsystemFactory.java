/*
 * Creates a new SshdSftpSubsystem for each SFTP channel. Each one gets its own
 * FileRepositoryFileSystem bound to the connector given at construction, and every listener
 * registered on the factory is copied onto the new subsystem.
 */
package com.quaredex.igate.connector.sftp;

import com.quaredex.igate.connector.socket.ServerSocketConnector;
import com.quaredex.igate.session.file.FileRepositoryFileSystem;
import com.quaredex.igate.session.file.FileRepositoryFileSystemProvider;

import java.io.IOException;

import org.apache.sshd.common.util.GenericUtils;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public class SshdSftpSubsystemFactory extends SftpSubsystemFactory {
	protected final ServerSocketConnector serverConnector;

	public SshdSftpSubsystemFactory(final ServerSocketConnector serverConnector) {
		this.serverConnector = serverConnector;
	}

	@Override
	public Command createSubsystem(final ChannelSession channel) throws IOException {
		// The factory is passed as the subsystem's configurator, so factory settings apply to
		// every channel.
		final SshdSftpSubsystem subsystem = new SshdSftpSubsystem(channel, this, createFileRepositoryFileSystem());

		// Factory listeners are added after the subsystem's own listener, so per-channel
		// bookkeeping is in place before they run.
		GenericUtils.forEach(getRegisteredListeners(), subsystem::addSftpEventListener);

		return subsystem;
	}

	/**
	 * Called once per channel, so no two channels share a file system or provider instance.
	 */
	protected FileRepositoryFileSystem createFileRepositoryFileSystem() {
		return new FileRepositoryFileSystem(new FileRepositoryFileSystemProvider(serverConnector));
	}
}
