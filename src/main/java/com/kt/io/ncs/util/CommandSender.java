/*
 * Runs CLI commands on a backend over SSH with JSch, opening a fresh session from the backend_info
 * row for every call and disconnecting it in a finally block. sendToOntapByJsch runs one command
 * on an exec channel. sendToOntapByJschWithConditons writes several lines into an interactive
 * shell, so later lines run in the state earlier ones set and a line can answer an earlier prompt.
 * Both return all the standard output the remote side wrote until it closed the channel.
 */
package com.kt.io.ncs.util;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.kt.io.ncs.entity.BackendInfo;
import com.kt.io.ncs.entity.BackendInfoRepository;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CommandSender {
    private static final Logger log = LoggerFactory.getLogger(CommandSender.class);
    @Autowired
    BackendInfoRepository backendInfoRepository;

    public String sendToOntapByJsch(String command, String hostName) throws JSchException, IOException {
        // connect stays outside try because if it throws there is no session to disconnect.
        Session session = connect(hostName);
        try {
            ChannelExec channel = (ChannelExec) session.openChannel("exec");
            channel.setCommand(command);
            // Nothing is written to an exec channel's input, since the command travels in
            // setCommand.
            return read(channel, "");
        } finally {
            session.disconnect();
        }
    }

    public String sendToOntapByJschWithConditons(String[] commands, String hostName) throws JSchException, IOException {
        Session session = connect(hostName);
        try {
            // 명령을 순서대로 입력 후 exit 로 shell 종료
            return read(session.openChannel("shell"), String.join("\n", commands) + "\nexit\n");
        } finally {
            session.disconnect();
        }
    }

    private Session connect(String hostName) throws JSchException {
        // A host name with no row makes findBackendInfo return null, and the next line throws
        // NullPointerException.
        BackendInfo backendInfo = backendInfoRepository.findBackendInfo(hostName);
        Session session = new JSch().getSession(backendInfo.getUserName(), backendInfo.getAddress(), backendInfo.getSshPort());
        session.setPassword(backendInfo.getPassword());
        // Host keys are not checked, so connecting to a host not in known_hosts does not fail.
        session.setConfig("StrictHostKeyChecking", "no");
        session.connect();
        return session;
    }

    private String read(Channel channel, String input) throws JSchException, IOException {
        // Both streams are taken before channel.connect so no output written right after
        // connecting is missed.
        InputStream inputStream = channel.getInputStream();
        OutputStream outputStream = channel.getOutputStream();
        channel.connect();
        outputStream.write(input.getBytes(StandardCharsets.UTF_8));
        outputStream.flush();
        // Blocks until the remote command or shell reaches end of stream, with no timeout. If this
        // throws, the channel is not disconnected here, and the caller's session.disconnect closes
        // it.
        String result = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
        log.debug(result);
        channel.disconnect();
        return result;
    }
}
