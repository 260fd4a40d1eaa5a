/*
 * Uploads a stream as a timestamped zip file to an SFTP server using JSch with password
 * authentication. connect opens a session and an SFTP channel and stores the channel. upload takes
 * the channel as an argument, and disconnect closes the stored channel and its session, so calls
 * go connect, upload, disconnect.
 */
package com.pax.poslink.device;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

public class SftpUploader {
	private ChannelSftp sftpChannel = null;

	/**
	 * Errors are only logged. A first failed connect returns null, and a later failed connect
	 * returns the channel stored by an earlier call. Each connect step waits at most 15000 ms.
	 */
	public ChannelSftp connect(String host, int port, String user, String pass) {
		try {
            JSch jsch = new JSch();
            Session session = jsch.getSession(user, host, port);

            session.setPassword(pass);

            final Properties config = new Properties();
            config.put("StrictHostKeyChecking", "no");
            session.setConfig("PreferredAuthentications", "password");
            session.setConfig(config);

            session.connect(15000);
            Channel channel = session.openChannel("sftp");
            channel.connect(15000);
            sftpChannel = (ChannelSftp) channel;
		} catch (Exception e) {
			LogStaticWrapper.getLog().e(e.getLocalizedMessage());
		}
		return sftpChannel;
	}

	/**
	 * upload file into remote path
	 * 
	 * @param path - remote path to where we want to upload files
	 * @param is - file to be uploaded
	 * @param sftpChannel sftp connected
	 * @throws SftpException
	 */
	public void upload(String path, InputStream is, ChannelSftp sftpChannel) throws SftpException {

		// Changes directory first so the file lands under path. A failed cd throws SftpException
		// before anything is written.
		sftpChannel.cd(path);
		Calendar now = Calendar.getInstance();
		Date startTime = now.getTime();
		SimpleDateFormat simple = new SimpleDateFormat("yyyyMMddHHmmss");
		// The name is POSLink followed by the local time in yyyyMMddHHmmss, so two uploads within
		// one second get the same name.
		String testCaseName = "POSLink"+simple.format(startTime);

		sftpChannel.put(is, testCaseName + ".zip");
	}

	/**
	 * disconnect the channel and session opened by connect
	 */
	public void disconnect() {
		Session session = null;
		try {
			// The session is read before the channel disconnects so both can be closed. If reading
			// it fails, only the channel is closed.
			session = sftpChannel.getSession();
		} catch (Exception e) {
			LogStaticWrapper.getLog().e(e.getLocalizedMessage());
		}
		sftpChannel.disconnect();
		if (session != null) {
			session.disconnect();
		}
	}

}
