/*
 * Drives a remote storage cluster's command line to convert a volume to thick provisioning, to set
 * NFSv4 grace and lease times, and to switch the NFSv3 MS-DOS client option, and it reads those
 * settings back. There are two transports. The first is commandSender, which takes a host name and
 * either one command or an array of commands. The second is a local sshpass/ssh process whose
 * destination and credentials come from the backend record looked up by host name. Thick
 * provisioning is strictly ordered: undo data compaction and wait, undo cross-volume dedupe and
 * poll the event log, then set the space guarantee to volume. The check methods decide by
 * substring matches or by the first token that a grep/awk pipeline prints.
 */
package com.kt.io.ncs.services;

import com.jcraft.jsch.JSchException;
import com.kt.io.ncs.entity.BackendInfoRepository;
import com.kt.io.ncs.exception.NormalException;
import com.kt.io.ncs.util.CommandSender;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class VolumeConfigService {
    private static final Logger log = LoggerFactory.getLogger(VolumeConfigService.class);
    /**
     * Looked up by host name; the record is wrapped in BackendInfoObject to get the ssh
     * destination and the sshpass environment.
     */
    @Autowired
    BackendInfoRepository backendInfoRepository;
    @Autowired
    CommandSender commandSender;

    /**
     * Each command array sends three commands in order: it raises the privilege level, answers y
     * to the confirmation prompt, and then runs the real command.
     */
    public void setThickProvision(String hostName, String svmName, String shareName) throws InterruptedException, JSchException, IOException {
        String commandForPrivilege = "set -privilege advanced";
        String commandForAccept = "y";
        //for data_compaction
        String compactionCommand = String.format("volume efficiency undo -vserver %s -volume %s -data-compaction true", svmName, shareName);
        //for cross volume dedupe
        String volumeDedupeCommand = String.format("volume efficiency undo -vserver %s -volume %s -cross-volume-dedupe true", svmName, shareName);
        //set volume policy to volume
        String spaceGuaranteeCommand = String.format("volume modify -vserver %s -volume %s -space-guarantee volume", svmName, shareName);

        //for checking event logs for a hour
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss");
        // The one-hour event-log window starts before compaction begins, so compaction time counts
        // against the hour in which the dedupe completion event must appear.
        String startTime = dateTimeFormatter.format(LocalDateTime.now());
        String dueTime = dateTimeFormatter.format(LocalDateTime.now().plusHours(1));

        String[] command_1 = { commandForPrivilege, commandForAccept, compactionCommand };
        commandSender.sendToOntapByJschWithConditons(command_1, hostName);
        // sleep and check data compaction process
        Thread.sleep(5000);

        // Re-issues the compaction undo until the "already in progress" reply is gone, polling
        // every 5 s; unlike the dedupe wait below, this loop has no attempt limit.
        while(!checkDataCompactionDone(hostName, svmName, shareName)){	// for checking when it is done
            Thread.sleep(5000);
        }
        //발행된 명령에 대한 결과가 들어올 동안 기다림.
        String[] command_2 = { commandForPrivilege, commandForAccept, volumeDedupeCommand };
        commandSender.sendToOntapByJschWithConditons(command_2, hostName);
        // Gives the dedupe undo 10 s before the first event-log query.
        Thread.sleep(10000);

        //sleep and check data dedupe process using event log
        int i = 0;

        // Polls every 10 s; after 180 failed checks (180 × 10 s = 1800 s, about 30 minutes plus
        // the initial 10 s) it gives up with an HTTP 500 NormalException.
        while(!checkCrossVolumeDedupeDone(hostName, svmName, shareName, startTime, dueTime)){
            if(++i > 180){	// if process is getting over 30 miniute
                log.debug("cross volume dedupe 최대 30분 체크, 시간 초과");
                throw new NormalException("contact to supporters, due to thick provisioning", HttpStatus.INTERNAL_SERVER_ERROR);	// After 30 mins,
            }
            Thread.sleep(10000);		//wait until dedupe process complete
        }

        // if process complete
        // change space guarantee to volume
        String [] command_3 = { commandForPrivilege, commandForAccept, spaceGuaranteeCommand};
        // Reached only after the dedupe completion event was found, so the space guarantee changes
        // last.
        commandSender.sendToOntapByJschWithConditons(command_3, hostName);
    }

    /**
     * Sends the same undo command that started compaction and reports done when the normalized
     * reply lacks "uncompactscanisalreadyinprogress"; see seeIfWordExist for how the reply is
     * normalized.
     */
    public boolean checkDataCompactionDone(String hostName, String vServerName, String volumeName) throws JSchException, IOException, InterruptedException {
        String commandForPrivilege = "set -privilege advanced";
        String commandForAccept = "y";
        String compactionCommand = String.format("volume efficiency undo -vserver %s -volume %s -data-compaction true", vServerName, volumeName);

        String[] command = { commandForPrivilege, commandForAccept, compactionCommand };
        return !seeIfWordExist(commandSender.sendToOntapByJschWithConditons(command, hostName),"uncompactscanisalreadyinprogress");
    }

    /**
     * Queries informational events between the two formatted times and looks for the exact
     * completion message for this volume. Each poll also runs getVserverUuid, so it costs extra
     * remote round trips.
     */
    public boolean checkCrossVolumeDedupeDone(String hostName, String vServerName, String volumeName, String startTime, String dueTime) throws JSchException, IOException {
        backendInfoRepository.findBackendInfo(hostName);

        String command = String.format("event log show -time %s..%s -severity informational", startTime, dueTime);
        String result = commandSender.sendToOntapByJsch(command, hostName);
        // The expected text embeds the vserver UUID, e.g. "Redirect scan on volume
        // vol1@vserver:<uuid> is complete"; the match is case-sensitive, unlike seeIfWordExist.
        String expect = "Redirect scan on volume " + volumeName + "@vserver:" + getVserverUuid(hostName, vServerName) + " is complete";

        log.debug("command : {}, result : {}, expect : {}", command, result, expect);
        return result.contains(expect);
    }

    /**
     * Lowercases the text and removes LF, CR and spaces (tabs are kept), so word must be passed
     * lowercase with no spaces: "Uncompact scan is already\r\nin progress" becomes
     * "uncompactscanisalreadyinprogress".
     */
    public boolean seeIfWordExist(String sentence, String word){
        //check if result contains word
        return sentence.toLowerCase().replace("\n","").replace("\r", "").replace(" ", "").contains(word);
    }

    /**
     * Takes the last output line containing "Vserver UUID", splits it on ':' and returns the
     * trimmed second piece, e.g. "   Vserver UUID: 1a2b-3c" gives "1a2b-3c". If no line matches,
     * line is null and the split throws NullPointerException.
     */
    public String getVserverUuid(String hostName, String vServerName) throws JSchException, IOException {
        String command = String.format("vserver show -vserver %s", vServerName);
        log.debug(command);

        // if vserver exists, get uuid
        commandSender.sendToOntapByJsch(command, hostName);
        String line = findVolumeInfoLineContainsWord(commandSender.sendToOntapByJsch(command, hostName), "Vserver UUID");
        String[] lines = line.split(":");

        return lines[1].trim();
    }

    /**
     * The loop keeps overwriting result, so the last matching line wins, not the first; it returns
     * null when nothing matches. Splitting only on "\n" can leave a trailing "\r", which callers
     * remove with trim.
     */
    public String findVolumeInfoLineContainsWord(String sentence, String word) {
        String result = null;
        for (String line : sentence.split("\n")) {
            if (line.contains(word)) {
                result = line;
            }
        }
        return result;
    }

    /**
     * An interactive variant of thick provisioning over one local ssh process. It writes commands
     * to the process's stdin and collects whatever output has arrived in between, then adds a
     * clone sharing-by-split undo step when the output asks for it.
     */
    public void _setThickProvision(String shareName, String svmName, String hostName) throws IOException, InterruptedException {
        BackendInfoObject backendInfoObject = new BackendInfoObject(backendInfoRepository.findBackendInfo(hostName));

        String cmd = String.format("sshpass -e ssh -o UserKnownHostsFile=/dev/null -o StrictHostKeyChecking=no %s",
                backendInfoObject.getSshBackendDestination());
        log.debug("ssh to {}", backendInfoObject.getSshBackendDestination());

        // Passing the environment array makes it the child's whole environment; sshpass -e reads
        // the password from the SSHPASS variable in it.
        Process process = Runtime.getRuntime().exec(cmd, backendInfoObject.getSshpassEnvironment());

        InputStream inputStream = process.getInputStream();
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader( inputStreamReader);

        OutputStream outputStream = process.getOutputStream();
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
        BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);

        Scanner scanner = new Scanner(bufferedReader);

        String line = "";
        // The Scanner joins whitespace-separated tokens with single spaces, so the prompt ending
        // "{y|n}:" becomes "{y|n}: " and the check below can match it. If the stream ends first,
        // the method fails with IOException.
        bufferedWriter.write("set -privilege advanced" + "\n");
        bufferedWriter.flush();
        while(true) {
            if(scanner.hasNext()) {
                line += scanner.next() + " ";
            } else {
                throw new IOException("ssh closed before the privilege prompt");
            }
            if(line.contains("{y|n}: ")) {
                break;
            }
        }

        bufferedWriter.write("y" + "\n");
        bufferedWriter.flush();
        line = "";
        // ready() drains only what is already buffered and never blocks, so output arriving later
        // is collected by the drains after it; line accumulates all output from here on.
        while(bufferedReader.ready()) {
            line += (char) bufferedReader.read();
        }
        line += "\n";

        // The one-second pauses give the remote shell time to answer before the next command and
        // drain.
        Thread.sleep(1000);
        //thick
        String compactionCommand = String.format("volume efficiency undo -vserver %s -volume %s -data-compaction true\n", svmName, shareName);
        bufferedWriter.write(compactionCommand);
        log.debug("compactionCommand = {}",compactionCommand);
        bufferedWriter.flush();
        while(bufferedReader.ready()) {
            line += (char) bufferedReader.read();
        }
        line += "\n";

        Thread.sleep(1000);
        String volumeDedupeCommand = String.format("volume efficiency undo -vserver %s -volume %s -cross-volume-dedupe true\n", svmName, shareName);
        bufferedWriter.write(volumeDedupeCommand);
        log.debug("volumeDedupeCommand = {}", volumeDedupeCommand);
        bufferedWriter.flush();
        while(bufferedReader.ready()) {
            line += (char) bufferedReader.read();
        }
        line += "\n";

        Thread.sleep(1000);

        String spaceGuaranteeCommand = String.format("volume modify -vserver %s -volume %s -space-guarantee volume\n", svmName, shareName);
        bufferedWriter.write(spaceGuaranteeCommand);
        log.debug("spaceGuaranteeCommand = {}", spaceGuaranteeCommand);
        bufferedWriter.flush();
        while(bufferedReader.ready()) {
            line += (char) bufferedReader.read();
        }
        line += "\n";

        // The last two drains pick up any output that arrived after the space-guarantee command,
        // since the clone and Error checks below read the whole accumulated text.
        Thread.sleep(1000);
        while(bufferedReader.ready()) {
            line += (char) bufferedReader.read();
        }
        log.debug(line);
        line += "\n";
        while(bufferedReader.ready()) {
            line += (char) bufferedReader.read();
        }
        log.debug(line);

        // When the output names the clone sharing-by-split undo command, that undo is started. It
        // is then polled every 5 s with no attempt limit until it is reported finished, and after
        // that the space-guarantee command is sent again.
        if(line.contains("volume clone sharing-by-split undo start")) {
            String volumeCloneUndo = String.format("volume clone sharing-by-split undo start -vserver %s -volume %s\n", svmName, shareName);
            bufferedWriter.write(volumeCloneUndo);
            log.debug("volumeCloneUndo = {}", volumeCloneUndo);
            bufferedWriter.flush();
            Thread.sleep(1000);
            int i = 0;

            while(true) {
                String volumeCloneUndoProgress = String.format("volume clone sharing-by-split undo show -vserver %s -volume %s\n", svmName, shareName);
                bufferedWriter.write(volumeCloneUndoProgress);
                log.debug("volumeCloneUndoProgress = {}", volumeCloneUndoProgress);
                log.debug("undoing clone sharing check try #{}", ++i);
                bufferedWriter.flush();
                Thread.sleep(5000);

                // Reset for each poll so that only this poll's output is tested for completion or
                // "Error".
                line = "";
                while(bufferedReader.ready()) {
                    line += (char) bufferedReader.read();
                }
                log.debug(line);
                if(line.contains("No sharing-by-split undo operation is in progress")) {
                    bufferedWriter.write(spaceGuaranteeCommand);
                    log.debug("spaceGuaranteeCommand = {}", spaceGuaranteeCommand);
                    bufferedWriter.flush();
                    break;
                }
                // Any "Error" text in a poll kills the ssh process and is reported as
                // InterruptedException.
                if(line.contains("Error")) {
                    process.destroy();
                    throw new InterruptedException();
                }
            }
        } else if(line.contains("Error")){
            process.destroy();
            throw new InterruptedException();
        }
        Thread.sleep(500);
        // Ends the remote session before the streams are closed and the process is destroyed.
        bufferedWriter.write("exit" + "\n");
        bufferedWriter.flush();

        inputStream.close();
        inputStreamReader.close();
        bufferedReader.close();
        outputStream.close();
        outputStreamWriter.close();
        bufferedWriter.close();

        scanner.close();

        process.destroy();
    }

    /**
     * Uses the same ssh handshake as _setThickProvision, then sets the NFSv4 grace time to 15 s
     * and the lease time to 14 s for the vserver. Output after the confirmation is never read;
     * checkNfsGraceTimeOut15 reads the value back.
     */
    public void setVserverGraceTime(String shareName, String svmName, String hostName) throws IOException, InterruptedException {
        BackendInfoObject backendInfoObject = new BackendInfoObject(backendInfoRepository.findBackendInfo(hostName));

        String cmd = String.format("sshpass -e ssh -o UserKnownHostsFile=/dev/null -o StrictHostKeyChecking=no %s",
                backendInfoObject.getSshBackendDestination());
        log.debug("ssh to {}", backendInfoObject.getSshBackendDestination());

        Process process = Runtime.getRuntime().exec(cmd, backendInfoObject.getSshpassEnvironment());

        InputStream inputStream = process.getInputStream();
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader( inputStreamReader);

        OutputStream outputStream = process.getOutputStream();
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
        BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);

        Scanner scanner = new Scanner(bufferedReader);

        String line = "";
        bufferedWriter.write("set -privilege advanced" + "\n");
        bufferedWriter.flush();
        while(true) {
            if(scanner.hasNext()) {
                line += scanner.next() + " ";
            } else {
                throw new IOException("ssh closed before the privilege prompt");
            }
            if(line.contains("{y|n}: ")) {
                break;
            }
        }

        bufferedWriter.write("y" + "\n");
        bufferedWriter.flush();

        // Half-second pauses separate the confirmation, the modify command and exit.
        Thread.sleep(500);
        String v4Command = String.format("nfs modify -vserver %s -v4-grace-seconds 15 -v4-lease-seconds 14\n", svmName);
        bufferedWriter.write(v4Command);
        log.debug("v4Command = {}",v4Command);


        bufferedWriter.flush();
        Thread.sleep(500);
        bufferedWriter.write("exit" + "\n");
        bufferedWriter.flush();

        inputStream.close();
        inputStreamReader.close();
        bufferedReader.close();
        outputStream.close();
        outputStreamWriter.close();
        bufferedWriter.close();

        scanner.close();

        process.destroy();
    }

    /**
     * Runs a single ssh command through /bin/sh, so the grep and awk pipe runs locally on the ssh
     * output; the names are shell-quoted. It returns true only when the style is "volume". If
     * nothing is printed, scanner.next() throws NoSuchElementException.
     */
    public Boolean checkSpaceGuaranteeStyleVolume(String shareName, String svmName, String hostName) throws IOException {
        BackendInfoObject backendInfoObject = new BackendInfoObject(backendInfoRepository.findBackendInfo(hostName));
        String cmd = String.format("sshpass -e ssh -o UserKnownHostsFile=/dev/null -o StrictHostKeyChecking=no %s volume show -vserver %s -volume %s",
                backendInfoObject.getSshBackendDestination(), shellQuote(svmName), shellQuote(shareName))
                + "|grep \"Space Guarantee Style\"|awk '{print$4}'";

        log.debug("ssh to {} : volume show -vserver {} -volume {}", backendInfoObject.getSshBackendDestination(), svmName, shareName);

        String[] cmdSet = {"/bin/sh","-c",cmd};

        Process process = Runtime.getRuntime().exec(cmdSet, backendInfoObject.getSshpassEnvironment());

        InputStream inputStream = process.getInputStream();
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader( inputStreamReader);

        Scanner scanner = new Scanner(bufferedReader);

        String line = scanner.next().trim();
        log.debug("line : {}", line );

        Boolean result = false;
        if(line.equals("volume")){
            result = true;
        }
        process.destroy();

        return result;
    }
    /**
     * Works the same way as checkSpaceGuaranteeStyleVolume but reads the NFSv4 grace timeout, and
     * it is true only when the value is exactly "15", the value setVserverGraceTime writes.
     */
    public Boolean checkNfsGraceTimeOut15(String shareName, String svmName, String hostName) throws IOException {
        BackendInfoObject backendInfoObject = new BackendInfoObject(backendInfoRepository.findBackendInfo(hostName));
        String cmd = String.format("sshpass -e ssh -o UserKnownHostsFile=/dev/null -o StrictHostKeyChecking=no %s nfs show -vserver %s",
                backendInfoObject.getSshBackendDestination(), shellQuote(svmName))
                + "|grep \"NFSv4 Grace Timeout Value\"|awk '{print $7}'";

        log.debug("ssh to {} : nfs show -vserver {}", backendInfoObject.getSshBackendDestination(), svmName);

        String[] cmdSet = {"/bin/sh","-c",cmd};

        Process process = Runtime.getRuntime().exec(cmdSet, backendInfoObject.getSshpassEnvironment());

        InputStream inputStream = process.getInputStream();
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader( inputStreamReader);

        Scanner scanner = new Scanner(bufferedReader);

        String line = scanner.next().trim();
        log.debug("line : {}", line );

        Boolean result = false;
        if(line.equals("15")){
            result = true;
        }
        process.destroy();

        return result;
    }

    /**
     * The reply is ignored; checkMsDosEnable reads the setting back.
     */
    public void setMsDosEnable(String hostName, String svmName) throws JSchException, IOException {
        String command = String.format("vserver nfs modify -vserver %s -v3-ms-dos-client enable", svmName);
        commandSender.sendToOntapByJsch(command, hostName);
    }

    /**
     * Returns a small JSON string rather than a boolean. A value such as "enabled" matches
     * "enable", while "disabled" does not contain it and yields "disable".
     */
    public String checkMsDosEnable(String hostName, String svmName) throws JSchException, IOException {
        String command = String.format("vserver nfs show -vserver %s -fields v3-ms-dos-client" , svmName);

        String result = commandSender.sendToOntapByJsch(command, hostName);
        log.debug(result);
        if(result.contains("enable")){
            return "{ \"result\":\"enable\"}";
        }

        return "{ \"result\":\"disable\"}";
    }

    // wraps a value in single quotes so /bin/sh passes it as one literal word
    private static String shellQuote(String value) {
        // Each embedded ' becomes '\'' (close the quote, add an escaped quote, reopen), so ab'c
        // becomes 'ab'\''c'; a null value becomes 'null' through String.valueOf.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }
}
