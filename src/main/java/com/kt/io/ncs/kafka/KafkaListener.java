/*
 * Consumes events from the Spring Cloud Stream Processor input channel and turns them into
 * storage-backend operations through the injected share, QoS policy, CIFS account and volume
 * config services. Each typed handler is picked by the message's 'type' header and hands its work
 * to a new thread, so the listener method returns at once. Steps within one event run in a fixed
 * order, since later lookups use values returned by earlier calls. Failures are logged, printed or
 * swallowed inside the thread and never reach the caller.
 */
package com.kt.io.ncs.kafka;

import com.jcraft.jsch.JSchException;
import com.kt.io.ncs.events.CifsAccountPermitted;
import com.kt.io.ncs.events.QosModified;
import com.kt.io.ncs.events.VolumePlaced;
import com.kt.io.ncs.events.VolumeRemoved;
import com.kt.io.ncs.services.CifsAccountService;
import com.kt.io.ncs.services.QosPolicyService;
import com.kt.io.ncs.services.ShareService;
import com.kt.io.ncs.services.VolumeConfigService;
import com.kt.io.ncs.views.cifs.acls.Acls;

import java.io.IOException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.stream.annotation.StreamListener;
import org.springframework.cloud.stream.messaging.Processor;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.stereotype.Service;

@Service
public class KafkaListener {

	private static final Logger log = LoggerFactory.getLogger(KafkaListener.class);

	@Autowired
	ShareService shareService;
	@Autowired QosPolicyService qosPolicyService;
	@Autowired CifsAccountService cifsAccountService;

	@Autowired
	VolumeConfigService volumeConfigService;

	/**
	 * Resolves the share's UUID, then its SVM name and UUID, then creates a QoS policy from share
	 * type and size. The policy is next looked up by share name and attached to the volume, so
	 * creation must come before that lookup.
	 */
	@StreamListener( target = Processor.INPUT, condition = "headers['type']=='VolumePlaced'")
	public void handle(@Payload VolumePlaced volumePlaced) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				log.info("[SUB] VolumePlaced : " + volumePlaced.getShareName());
				String shareName = volumePlaced.getShareName();
				String shareType = volumePlaced.getShareType();
				String hostName = volumePlaced.getBackendHost();
				int size = volumePlaced.getSize();
				String shareUuid = shareService.shareIdGetByName(shareName, hostName);
				String svmName = shareService.svmNameGetByShareId(shareUuid, hostName);
				String svmUuid = shareService.svmIdGetByShareId(shareUuid, hostName);
				String responseMakingPolicy = qosPolicyService.policyMaker(svmUuid, shareName, shareType, size, hostName);
				System.out.println(responseMakingPolicy);
				String policyUuid = qosPolicyService.policyIdGet(shareName, hostName);
				qosPolicyService.patchQosVolume(shareUuid, policyUuid, hostName);
				// A failure to enable MS-DOS is only printed, so the thick-provisioning step below
				// still runs.
				try {
					volumeConfigService.setMsDosEnable(hostName, svmName);
				} catch (JSchException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} 
				try {
					int i = 0;
					log.info("checking thick provisioning ...");
					// Loops until the space guarantee check passes: each pass bumps i, reapplies
					// thick provisioning, then sleeps 5 seconds. With i reaching 101 the
					// InterruptedException is thrown and logged below, so at most 101 set attempts
					// and 100 sleeps, about 500 seconds, are made.
					while (!volumeConfigService.checkSpaceGuaranteeStyleVolume(shareName, svmName, hostName)) {
						if (++i > 0) 
							log.info("set thick provision ... retry #{}", i);
						volumeConfigService.setThickProvision(hostName, svmName, shareName);
						if (i > 100) {
							log.info("too many tries failed");
							throw new InterruptedException();
						}
						Thread.sleep(5*1000);
					}
				} catch (Exception e) {
					log.error("Volume Config setting Error", e);
				}
			}
		});
		thread.start();
	}

	/**
	 * Finds the existing policy by share name and rewrites its limits from the event's share type
	 * and size.
	 */
	@StreamListener( target = Processor.INPUT, condition = "headers['type']=='QosModified'")
	public void handle(@Payload QosModified qosModified) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				log.info("[SUB] QosModified : " + qosModified.getShareName());
				if (qosModified == null) {
					return;
				}
				String shareName = qosModified.getShareName();
				String shareType = qosModified.getShareType();
				String hostName = qosModified.getBackendHost();
				int size = qosModified.getSize();
				String policyUuid = qosPolicyService.policyIdGet(shareName, hostName);
				qosPolicyService.policyModify(policyUuid, shareType, size, hostName);
			}
		});
		thread.start();
	}

	/**
	 * Removes the share's QoS policy, then finds the SVM; if none of the SVM's CIFS shares remain
	 * besides the removed one, all CIFS accounts on that SVM are removed.
	 */
	@StreamListener( target = Processor.INPUT, condition = "headers['type']=='VolumeRemoved'")
	public void handle(@Payload VolumeRemoved volumeRemoved) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				log.info("[SUB] VolumeRemoved : " + volumeRemoved.getShareName());
				if (volumeRemoved == null) {
					return;
				}

				String shareName = volumeRemoved.getShareName();
				// The SVM is looked up under a prefixed name, e.g. "abc" becomes "os_abc".
				String svmName = "os_" + volumeRemoved.getSvmName();
				// Stays empty unless all accounts were removed, so the debug line then logs an
				// empty string.
				String result = "";
				String hostName = volumeRemoved.getBackendHost();
				String policyUuid = qosPolicyService.policyIdGetByName(shareName, hostName);
				qosPolicyService.policyRemove(policyUuid, hostName);
				String svmUuid = cifsAccountService.svmUuidGetByName(svmName, hostName);
				if (svmUuid != null) {
					ArrayList<String> shareNames = cifsAccountService.cifsShareListBySvmUuid(svmUuid, hostName); 
					// ArrayList.remove drops only the first matching entry.
					shareNames.remove(shareName);
					if (shareNames.size() == 0) {
						try {
							result = cifsAccountService.cifsAccountRemoveAll(svmName, hostName);
						} catch (IOException e) {
							e.printStackTrace();
							return;
						} 
					}
				}
				log.debug(result);

			}
		});
		thread.start();
	}

	/**
	 * Copies CIFS user permissions onto the newly permitted share, using the ACL users of another
	 * share as the template.
	 */
	@StreamListener( target = Processor.INPUT, condition = "headers['type']=='CifsAccountPermitted'")
	public void handle(@Payload CifsAccountPermitted cifsAccountPermitted) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				log.info("[SUB] CifsAccountPermitted : " + cifsAccountPermitted.getShareName());
				if (cifsAccountPermitted == null) {
					return;
				}
				String shareName = cifsAccountPermitted.getShareName();
				String hostName = cifsAccountPermitted.getBackendHost();
				String shareUuid = shareService.shareIdGetByName(shareName, hostName);
				String svmName = shareService.svmNameGetByShareId(shareUuid, hostName);
				if (svmName == null) {
					log.debug("svmName is null");
					return;
				}

				ArrayList<String> shareList = cifsAccountService.cifsShareList(shareName, hostName);
				// The permitted share itself is removed so the template is a different share.
				shareList.remove(shareName);
				if (shareList == null || shareList.size() == 0) {
					log.debug("share list has no values");
					return;
				}
				// The first remaining share supplies the user list; if it has no ACL users,
				// nothing is granted.
				String sampleShare = shareList.get(0); // 제일 첫번째 share 조회

				Acls acls;
				try {
					acls = cifsAccountService.localUserInfo(sampleShare, hostName);
				} catch (IOException e) {
					log.debug(e.getMessage());
					return;
				}

				if (acls.getUserIds() == null) {
					log.debug(shareName + "has no acls");
					return;
				}

				// Grants each user in turn; the first IOException or InterruptedException ends the
				// thread, leaving later users without permission.
				for (String userId : acls.getUserIds()) {
					try {
						cifsAccountService.cifsPermissionOperator(svmName, shareName, userId, hostName);
					} catch (IOException e) {
						log.debug(e.getMessage());
						return;
					} catch (InterruptedException e) {
						log.debug(e.getMessage());
						return;
					}
				}

			}
		});
		thread.start();
	}

	// 그 외 타입의 이벤트는 무시
	@StreamListener( target = Processor.INPUT) 
	public void handle(@Payload String unknownEvent) {
	}

}
