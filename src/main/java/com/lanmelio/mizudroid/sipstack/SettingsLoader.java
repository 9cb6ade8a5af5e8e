package com.lanmelio.mizudroid.sipstack;

import java.net.URLEncoder;
import java.nio.charset.Charset;

/**
 * Keeps no copy of any setting itself: every method reads and writes through the two references
 * passed to the constructor, so all results end up in PhoneCore (instance or static fields) or in
 * the SipApi account.
 */
public final class SettingsLoader {

	/**
	 * Account whose runtime fields (server, user names, password, pending flags, route and proxy
	 * state) the loader fills in; it is assigned only in the constructor.
	 */
	SipApi sipAccount=null;
	/**
	 * Source of every setting and target of most parsed values; apart from the compact-mode test
	 * at the start of initConfig nothing here checks it for null, so it must be non-null before
	 * any loader method runs.
	 */
	PhoneCore settings=null;
	boolean initialized=false;

	/**
	 * Only stores the two references; no setting is read until one of the loader methods is
	 * called.
	 */
	public SettingsLoader(SipApi s, PhoneCore p){
		sipAccount = s;
		settings = p;
	}

	/**
	 * Reads the bulk of the options through getSetting, mostly one field per key, and derives
	 * dependent fields in a fixed order: where a field is fed from several keys, each later read
	 * gets the earlier result as its default, and several clamps and remaps run right after the
	 * parse they depend on. A legacy sendearlymedia value of true or false makes the method return
	 * early, and a failure in the large block marks settings.initState as 3.
	 */
	final void initConfig()
	{
		// Compact mode is decided first; the default handed to getSetting is "true" only when
		// settings.compactMode is already on, so an absent compact key keeps whatever mode the
		// instance started in.
		try
		{
			// Boolean.valueOf yields true only for a case-insensitive "true", so a compact value
			// such as "1" or "yes" turns shuttingDown off.
			if (settings != null && settings.compactMode) {
				sipAccount.shuttingDown = Boolean.valueOf(settings.getSetting("compact", "true"));
			}else {
				sipAccount.shuttingDown = Boolean.valueOf(settings.getSetting("compact", "false"));
			}

			// Auto-call starts as a copy of the compact decision and is then forced off when
			// PhoneCore.restricted is set; resolveServerAddress may change it again from the call
			// or autocall keys.
			sipAccount.autoCallPending = sipAccount.shuttingDown;

			if (PhoneCore.restricted) {
				sipAccount.autoCallPending = false;
			}
		}
		catch(Throwable ex)
		{
		}

		// Server address and display flags; unlike the block above, a failure here is logged, and
		// any field assigned before the throw keeps its new value.
		try
		{
			// Uses defaultServerAddress as it stands now; preconfig_serveraddress is read much
			// later in this method, so it does not influence this fallback during the same call.
			PhoneCore.serverAddress = settings.getSetting("serveraddress", PhoneCore.defaultServerAddress).trim();
			settings.displaySipUsername = PhoneCore.parseBool(settings.getSetting("displaysipusername", ""), settings.displaySipUsername) ;
			settings.displayDisplayName = PhoneCore.parseBool(settings.getSetting("displaydisplayname", ""), settings.displayDisplayName) ;
			settings.fastEncrypt = PhoneCore.parseBool(settings.getSetting("fastencrypt", ""), settings.fastEncrypt);
			// The key hash is recomputed right after the key is read, so fastEncryptKeyHash always
			// corresponds to the key in use, including when the current key is passed back as the
			// default.
			PhoneCore.fastEncryptKey = settings.getSetting("fastencryptkey", PhoneCore.fastEncryptKey);
			settings.fastEncryptKeyHash = PhoneCore.fastKeyHash(PhoneCore.fastEncryptKey);
		}
		catch(Throwable ex)
		{
			settings.logError(3,"cannot load displayauthname",ex);
		}

		// Debug and HTTP-interaction flags are set before the large block below runs; any failure
		// here is ignored silently.
		try
		{
			PhoneCore.debugMode = PhoneCore.parseBool(settings.getSetting("debug", ""), PhoneCore.debugMode);
			settings.allowHttpUserInteraction = PhoneCore.parseBool(settings.getSetting("allowhttpuserinteraction", ""), settings.allowHttpUserInteraction);
		}
		catch(Throwable ex)
		{
		}

		// Registration decision; a failure in this group is swallowed, so autoRegister keeps
		// whatever value was last assigned before the throw.
		try
		{
			// The value is lowercased and trimmed before parsing, so " TRUE " is handled like
			// "true".
			settings.startSipStack = PhoneCore.parseBool(settings.getSetting("startsipstack","").toLowerCase().trim(),settings.startSipStack);

			//register=0 or false: do not register, register=true: register, register=2: register and must connect, other: decide by the credentials
			final String registerstring = settings.getSetting("register", "");
			// Every branch below assigns autoRegister again, so this parse is replaced on every
			// path that completes.
			sipAccount.autoRegister = PhoneCore.parseBool(registerstring, true);
			// Comparisons are exact and case-sensitive on the untrimmed text, so "False" or " 0"
			// fall through to the credential-based branch rather than turning registration off.
			if (registerstring.equals("false") || registerstring.equals("0")  ){
				sipAccount.autoRegister = false;
				settings.mustConnect = false;
			}else if (registerstring.equals("true")  || registerstring.equals("2")  ){
				sipAccount.autoRegister = true;
				if (registerstring.equals("2")) {
					settings.mustConnect=true;
				}
			}else{
				// Neither an explicit yes nor no: registerMode is reset to 0 and registration
				// depends on whether usable credentials can be found.
				settings.registerMode=0;
				// The user name comes from the account's auth realm first, then from a chain of
				// keys tried only while the result is still empty; with the realm, username and
				// the next key empty and sipusername set to 1001, the result is 1001 and the
				// remaining keys are never read.
				String username = sipAccount.getAuthRealm();
				if (username.length() <= 0){
					username = settings.getSetting("username", username);
				}
				if (username.length() <= 0){
					username = settings.getSetting("t47r41", username).trim();
				}
				if (username.length() <= 0) {
					username = settings.getSetting("sipusername", username);
					if (username.length() <= 0)
						username = settings.getSetting("authusername", username);
					if (username.length() <= 0)
						username = settings.getSetting("sipuser", username);
					if (username.length() <= 0)
						username = settings.getSetting("user", username);
					if (username.length() <= 0)
						username = settings.getSetting("usr", username);
					if (username.length() <= 0)
						username = settings.getSetting("callerid", username);
				}

				// The password starts from the password key passed through decryptPassword, then
				// tries further keys while still empty; the pwd key is taken without decryption,
				// and the md5 key is the last fallback.
				String password = settings.decryptPassword(settings.getSetting("password", settings.defaultPassword));
				if (password.length() <= 0){
					password = settings.decryptPassword(settings.getSetting("sippassword", password).trim());
					if (password.length() <= 0)
						password = settings.getSetting("pwd", password).trim();
				}
				if (password.length() <= 0)
					password = settings.decryptPassword(settings.getSetting("f83bgg63sp", password).trim());

				if (password.length() <= 0)
					password = settings.getSetting("md5", password);

				// Registration is enabled only when PhoneCore.restricted is off and either a user
				// name other than USERNAME exists together with a non-empty settings.md5 field, or
				// a user name and password exist that are not both placeholders; USERNAME with
				// password secret passes, USERNAME with PASSWORD does not.
				if (!PhoneCore.restricted && ((username != null && settings.md5 != null && username.length()>0 && settings.md5.length()>0 && !username.equals("USERNAME") ) || (username != null && password != null && username.length()>0 && password.length()>0 && (!username.equals("USERNAME") || !password.equals("PASSWORD") )))) {
					sipAccount.autoRegister = true;
				}else {
					sipAccount.autoRegister = false;
				}
			}

			// The decision is mirrored into settings.autoRegisterFlag so the settings side sees
			// the same value as the account.
			settings.autoRegisterFlag = sipAccount.autoRegister;

			// Boolean.valueOf again: only a case-insensitive "true" enables these two requests, so
			// a value of 1 leaves them off.
			sipAccount.capabilityRequestPending = Boolean.valueOf(settings.getSetting("capabilityrequest", "false")); 
			sipAccount.natKeepAlivePending = Boolean.valueOf(settings.getSetting("natkeepalive", "false")); 
		}
		catch(Throwable ex)
		{
		}

		// Main option block; on any Throwable the remaining keys in it are skipped,
		// settings.initState becomes 3 and the error is logged, while values parsed before the
		// failure stay in place.
		try
		{
			settings.wpApiConnectToAddress = settings.getSetting("wpapiconnecttoaddress", settings.wpApiConnectToAddress).trim();
			PhoneCore.wpApiListenPort = PhoneCore.parseInt(settings.getSetting("wpapilistenport", "").toLowerCase().trim(),PhoneCore.wpApiListenPort);
			settings.wpApiListenPortTls = PhoneCore.parseInt(settings.getSetting("wpapilistenporttls", "").toLowerCase().trim(),settings.wpApiListenPortTls);
			PhoneCore.wpApiUdpListenPort = PhoneCore.parseInt(settings.getSetting("wpapiudplistenport", "").toLowerCase().trim(),PhoneCore.wpApiUdpListenPort);
			settings.maxLogSize = PhoneCore.parseCode(settings.getSetting("maxlogsize", "").toLowerCase().trim(),settings.maxLogSize);
			PhoneCore.wpApiConnectPort = PhoneCore.parseInt(settings.getSetting("wpapiconnectport", "").toLowerCase().trim(),PhoneCore.wpApiConnectPort);
			settings.techPrefix = settings.getSetting("techprefix", settings.techPrefix).trim();
			settings.filters = settings.getSetting("filters", settings.filters).trim();
			// numrewriterules is read after filters with the filters result as its default, so it
			// is the key consulted last for the same field.
			settings.filters = settings.getSetting("numrewriterules", settings.filters).trim();
			settings.blacklist = settings.getSetting("blacklist", settings.blacklist).trim();
			settings.mediaEncExt = settings.getSetting("mediaenchext", settings.mediaEncExt).trim();

			// brandId is read before the presence and push steps below.
			PhoneCore.brandId = PhoneCore.parseInt(settings.getSetting("brandid", "").trim(),PhoneCore.brandId);

			// applyPresence runs before the presence keys are read; enablePresence and blfMode are
			// taken from configuration only while they are below 3, so a value of 3 or more
			// already in place is kept.
			settings.applyPresence();
			if (PhoneCore.enablePresence < 3)
				PhoneCore.enablePresence = PhoneCore.parseInt(settings.getSetting("enablepresence", "").trim(),PhoneCore.enablePresence);
			settings.enablePresenceSip = PhoneCore.parseInt(settings.getSetting("enablepresencesip", "").trim(),settings.enablePresenceSip);
			if (PhoneCore.blfMode < 3)
				PhoneCore.blfMode = PhoneCore.parseInt(settings.getSetting("enableblf", "").trim(),PhoneCore.blfMode);
			PhoneCore.packageName = settings.getSetting("packagename", PhoneCore.packageName).trim();
			PhoneCore.fcmClientId = settings.getSetting("fcmclientid", PhoneCore.fcmClientId).trim();
			PhoneCore.fcmGateway = settings.getSetting("fcmgateway", PhoneCore.fcmGateway).trim();
			// lastHasFcm is loaded from configuration only while it still holds -5, so any other
			// value already set is never replaced here.
			if (PhoneCore.lastHasFcm == -5)
				PhoneCore.lastHasFcm = PhoneCore.parseInt(settings.getSetting("lasthasfcm", "").trim(),PhoneCore.lastHasFcm);
			
			// Push mode is applied only when push is active or the device is not push capable,
			// with PhoneCore.pushDefault as the default for the pushnotifications key.
			if ( settings.pushActive || !settings.pushCapable )
				settings.applyPushMode( PhoneCore.parseInt(settings.getSetting("pushnotifications", "").trim(),PhoneCore.pushDefault), 7 );
			
			// brandName is read from three keys in turn, each getting the previous result as its
			// default, so licensekey is consulted last.
			PhoneCore.brandName = settings.getSetting("brandnamestr", PhoneCore.brandName).trim();
			PhoneCore.brandName = settings.getSetting("brandname", PhoneCore.brandName).trim();
			PhoneCore.brandName = settings.getSetting("licensekey", PhoneCore.brandName).trim();
			PhoneCore.licenseId = settings.getSetting("licenseid", PhoneCore.licenseId).trim();
			
			PhoneCore.tunnelServerAddress = settings.getSetting("tunnelserveraddress", PhoneCore.tunnelServerAddress).trim();
			// defaultServerAddress is replaced here, after serverAddress was already computed at
			// the top of initConfig; resolveServerAddress reads the new value.
			PhoneCore.defaultServerAddress = settings.getSetting("preconfig_serveraddress", PhoneCore.defaultServerAddress).trim();

			settings.opusExt = settings.getSetting("opusext", settings.opusExt).trim();

			// Only a non-empty lastpresence updates the stored presence; "invisible" in any case
			// stamps invisibleSince with the current time, and any other value resets it to 0.
			String lastpresence = settings.getSetting("lastpresence", settings.lastPresence);
			if (lastpresence.length()>0){
				settings.lastPresence = lastpresence;
				if (settings.lastPresence.equalsIgnoreCase("invisible"))
					settings.invisibleSince = PhoneCore.nowMillis();
				else
					settings.invisibleSince = 0L;
			}

			// Proxy and remote proxy credentials are trimmed, so surrounding spaces in configured
			// values are dropped.
			settings.proxyUsername = settings.getSetting("proxyusername", settings.proxyUsername).trim();
			settings.proxyPassword = settings.getSetting("proxypassword", settings.proxyPassword).trim();
			settings.remoteProxyUsername = settings.getSetting("remoteproxyusername", settings.remoteProxyUsername).trim();
			settings.remoteProxyPassword = settings.getSetting("remoteproxypassword", settings.remoteProxyPassword).trim();

			settings.acceptText = settings.getSetting("accepttext", settings.acceptText).trim();
			settings.rejectText = settings.getSetting("rejecttext", settings.rejectText).trim();
			settings.getSockLocalIp = PhoneCore.parseInt(settings.getSetting("getsocklocalip", "").toLowerCase().trim(),settings.getSockLocalIp);
			settings.opusPayload = PhoneCore.parseInt(settings.getSetting("opuspayload", "").toLowerCase().trim(),settings.opusPayload);
			settings.opusWbPayload = PhoneCore.parseInt(settings.getSetting("opuswbpayload", "").toLowerCase().trim(),settings.opusWbPayload);
			settings.opusUwbPayload = PhoneCore.parseInt(settings.getSetting("opusuwbpayload", "").toLowerCase().trim(),settings.opusUwbPayload);
			settings.opusSwbPayload = PhoneCore.parseInt(settings.getSetting("opusswbpayload", "").toLowerCase().trim(),settings.opusSwbPayload);
			// opusallpayload is parsed with 0 as its default and applied only when positive;
			// opusallpayload=96 sets all four Opus payload fields to 96 regardless of the
			// individual keys above.
			int opusAllPayload = PhoneCore.parseInt(settings.getSetting("opusallpayload", "").toLowerCase().trim(),0);
			if (opusAllPayload > 0){
				settings.opusPayload = opusAllPayload;
				settings.opusWbPayload = opusAllPayload;
				settings.opusUwbPayload = opusAllPayload;
				settings.opusSwbPayload = opusAllPayload;
			}
			settings.opusChannels = PhoneCore.parseInt(settings.getSetting("opuschannels", "").toLowerCase().trim(),settings.opusChannels);

			// User agent, device id, support list, device address, email and SIP protocol are
			// plain copies, trimmed.
			PhoneCore.userAgent = settings.getSetting("useragent", PhoneCore.userAgent).trim();
			settings.rDeviceId = settings.getSetting("rdeviceid", settings.rDeviceId).trim();
			settings.supportList = settings.getSetting("supportlist", settings.supportList).trim();
			settings.deviceAddress = settings.getSetting("deviceaddress", settings.deviceAddress).trim();
			settings.email = settings.getSetting("email", settings.email).trim();
			PhoneCore.sipProto = settings.getSetting("sipproto", PhoneCore.sipProto).trim();
			PhoneCore.ims3gp = PhoneCore.parseInt(settings.getSetting("ims3gp", "").toLowerCase().trim(),PhoneCore.ims3gp);
			PhoneCore.ims3gpMinPhoneLen = PhoneCore.parseInt(settings.getSetting("ims3gpminphonelen", "").toLowerCase().trim(),PhoneCore.ims3gpMinPhoneLen);
			// transport is read from two keys; itransport comes second and gets the transport
			// result as its default.
			settings.transport = PhoneCore.parseInt(settings.getSetting("transport", "").toLowerCase().trim(),settings.transport);
			settings.transport = PhoneCore.parseInt(settings.getSetting("itransport", "").toLowerCase().trim(),settings.transport);
			settings.mediaEncryption = PhoneCore.parseInt(settings.getSetting("mediaencryption", "").toLowerCase().trim(),settings.mediaEncryption);
			settings.strictSrtp = PhoneCore.parseInt(settings.getSetting("strictsrtp", "").toLowerCase().trim(),settings.strictSrtp);
			// mediaEncryptionCopy keeps the value parsed just above in a second field.
			settings.mediaEncryptionCopy=settings.mediaEncryption;
			settings.autoTransportUdpPacketLoss1 = PhoneCore.parseInt(settings.getSetting("autotransport_udppacketloss1", "").toLowerCase().trim(),settings.autoTransportUdpPacketLoss1);
			settings.autoTransportUdpPacketLoss2 = PhoneCore.parseInt(settings.getSetting("autotransport_udppacketloss2", "").toLowerCase().trim(),settings.autoTransportUdpPacketLoss2);
			settings.translateMode = PhoneCore.parseInt(settings.getSetting("translatemode", "").toLowerCase().trim(),settings.translateMode);
			settings.udpReadTimeout = PhoneCore.parseInt(settings.getSetting("udpreadtimeout", "").toLowerCase().trim(),settings.udpReadTimeout);
			// showServerInput value 1 is converted here: it becomes 0 when
			// PhoneCore.presetServerAddress is non-empty and 2 otherwise, so 1 never remains after
			// this step.
			PhoneCore.showServerInput = PhoneCore.parseInt(settings.getSetting("showserverinput", "").toLowerCase().trim(),PhoneCore.showServerInput);
			PhoneCore.autoProvisioning = PhoneCore.parseInt(settings.getSetting("autoprovisioning", "").toLowerCase().trim(),PhoneCore.autoProvisioning);
			if (PhoneCore.showServerInput==1){
				if (PhoneCore.presetServerAddress.length()>0)
					PhoneCore.showServerInput = 0;
				else
					PhoneCore.showServerInput = 2;
			}
			// Auto transport detection, transport switching and direct UDP attempts; parseBool and
			// parseInt get the lowercased, trimmed text.
			PhoneCore.autoTransportDetect = PhoneCore.parseBool(settings.getSetting("autotransportdetect", "").toLowerCase().trim(),PhoneCore.autoTransportDetect);
			settings.canTransportSwitch = PhoneCore.parseInt(settings.getSetting("canstransportswitch", "").toLowerCase().trim(),settings.canTransportSwitch);
			settings.canTryUdpDirectEp = PhoneCore.parseInt(settings.getSetting("cantryudpdirectep", "").toLowerCase().trim(),settings.canTryUdpDirectEp);
			PhoneCore.allowSimpleUdpEncrypt = PhoneCore.parseInt(settings.getSetting("allowsimpleudpencrypt", "").toLowerCase().trim(),PhoneCore.allowSimpleUdpEncrypt);

			// ssidMatch is set to 1 only when ssidCode is non-empty and the configured ssidcode
			// equals it ignoring case; nothing here resets it to 0.
			if (PhoneCore.ssidCode.length()>0){
				String curr_ssid = settings.getSetting("ssidcode", "").trim();
				if (curr_ssid.equalsIgnoreCase(PhoneCore.ssidCode))
					PhoneCore.ssidMatch = 1;
			}

			// Per-transport auto-detection levels, each parsed from its own autotransport_ key
			// with the current field value as default.
			settings.autoTransportUdp = PhoneCore.parseInt(settings.getSetting("autotransport_udp", "").toLowerCase().trim(),settings.autoTransportUdp);
			settings.autoTransportTcpDirect = PhoneCore.parseInt(settings.getSetting("autotransport_tcpdirect", "").toLowerCase().trim(),settings.autoTransportTcpDirect);
			settings.autoTransportTcpDirect2 = PhoneCore.parseInt(settings.getSetting("autotransport_tcpdirect2", "").toLowerCase().trim(),settings.autoTransportTcpDirect2);
			settings.autoTransportTcpProxy = PhoneCore.parseInt(settings.getSetting("autotransport_tcpproxy", "").toLowerCase().trim(),settings.autoTransportTcpProxy);
			settings.autoTransportTcpProxySocks = PhoneCore.parseInt(settings.getSetting("autotransport_tcpproxysocks", "").toLowerCase().trim(),settings.autoTransportTcpProxySocks);
			settings.autoTransportTcpRemoteProxySocks = PhoneCore.parseInt(settings.getSetting("autotransport_tcpremoteproxysocks", "").toLowerCase().trim(),settings.autoTransportTcpRemoteProxySocks);
			settings.autoTransportRemoteProxyConnect = PhoneCore.parseInt(settings.getSetting("autotransport_remoteproxyconnect", "").toLowerCase().trim(),settings.autoTransportRemoteProxyConnect);
			settings.autoTransportTls = PhoneCore.parseInt(settings.getSetting("autotransport_tls", "").toLowerCase().trim(),settings.autoTransportTls);
			settings.autoTransportRemoteTunnel = PhoneCore.parseInt(settings.getSetting("autotransport_remotetunnel", "").toLowerCase().trim(),settings.autoTransportRemoteTunnel);
			settings.autoTransportProxyConnect = PhoneCore.parseInt(settings.getSetting("autotransport_proxyconnect", "").toLowerCase().trim(),settings.autoTransportProxyConnect);
			PhoneCore.autoTransportHttp = PhoneCore.parseInt(settings.getSetting("autotransport_http", "").toLowerCase().trim(),PhoneCore.autoTransportHttp);
			PhoneCore.directServerAddress = settings.getSetting("directserveraddress", PhoneCore.directServerAddress).trim();
			PhoneCore.directServerDomain = settings.getSetting("directserverdomain", PhoneCore.directServerDomain).trim();

			// With no direct server configured, serveraddressfirst is used as the direct server
			// address.
			if (PhoneCore.directServerAddress.length()<=0)
				PhoneCore.directServerAddress = settings.getSetting("serveraddressfirst", "").trim();
			// Audio devices are read from configuration only when no device name is set yet, so a
			// device already chosen takes precedence over the configured one.
			if (settings.audioDeviceIn.length()<=0)
				settings.audioDeviceIn = settings.getSetting("audiodevicein", "").trim();
			if (settings.audioDeviceOut.length()<=0)
				settings.audioDeviceOut = settings.getSetting("audiodeviceout", "").trim();
			if (settings.audioDeviceRing.length()<=0)
				settings.audioDeviceRing = settings.getSetting("audiodevicering", "").trim();
			// When transportKind() is 3, 4 or 5 and there is no direct server, tunnelMode becomes
			// 2 and useStun is zeroed unless it is already 4 or more; configureTunneling later
			// reads tunnelMode.
			if ((settings.transportKind() == 3 || settings.transportKind() == 4 || settings.transportKind() == 5) && PhoneCore.directServerAddress.length()<=0){
				settings.tunnelMode = 2;
				if (PhoneCore.useStun<4)
					PhoneCore.useStun = 0;
			}

			// userport and use_rport feed the same field, use_rport read last.
			settings.userPort = PhoneCore.parseInt(settings.getSetting("userport", "").toLowerCase().trim(),settings.userPort);
			settings.userPort = PhoneCore.parseInt(settings.getSetting("use_rport", "").toLowerCase().trim(),settings.userPort);
			// STUN is read from three keys in order, then any value above 3 is folded to 1;
			// use_fast_stun=5 ends as useStun 1, so the values of 4 and more preserved a few lines
			// above do not survive this step.
			PhoneCore.useStun = PhoneCore.parseInt(settings.getSetting("usestun", "").toLowerCase().trim(),PhoneCore.useStun);
			PhoneCore.useStun = PhoneCore.parseInt(settings.getSetting("use_stun", "").toLowerCase().trim(),PhoneCore.useStun);
			
			PhoneCore.useStun = PhoneCore.parseInt(settings.getSetting("use_fast_stun", "").toLowerCase().trim(),PhoneCore.useStun);
			if (PhoneCore.useStun>3)
					PhoneCore.useStun=1;
			
			// A separate STUN reading comes from the account via getStatusText2 with 1 as default;
			// if the three keys there give 0 or less, rtpStun is cleared before the rtpstun key is
			// read, so an explicit rtpstun value still wins.
			int tmpusestun = PhoneCore.parseInt(sipAccount.getStatusText2("usestun", "").toLowerCase().trim(),1);
			tmpusestun = PhoneCore.parseInt(sipAccount.getStatusText2("use_stun", "").toLowerCase().trim(),tmpusestun);
			tmpusestun = PhoneCore.parseInt(sipAccount.getStatusText2("use_fast_stun", "").toLowerCase().trim(),tmpusestun);
			if (tmpusestun <= 0){
				PhoneCore.rtpStun=0;
			}

			PhoneCore.rtpStun = PhoneCore.parseInt(settings.getSetting("rtpstun", "").toLowerCase().trim(),PhoneCore.rtpStun);
			// With RTP STUN off, p2pRtp is cleared unless it is already 2 or more; the p2prtp keys
			// read a few lines below can set it again.
			if (PhoneCore.rtpStun==0 && PhoneCore.p2pRtp<2)
				PhoneCore.p2pRtp=0; 
			// RTP STUN value 1 becomes -1 when the local address is private or the current local
			// IP is on the same network as the compared address, and the change is logged.
			if (PhoneCore.rtpStun == 1 && (settings.isPrivateAddress(settings.localAddress(45561, false)) || settings.sameNetwork(settings.currentLocalIp(),settings.localIpFor(4555)))) {
				PhoneCore.rtpStun = -1;
				settings.logEvent(5,"EVENT, turn off rtp stun on lan");
			}

			settings.dnsRecordTimeout = PhoneCore.parseInt(settings.getSetting("dnsrecordtimeout", "").toLowerCase().trim(),settings.dnsRecordTimeout);

			// p2pRtp is read from three keys in order (p2prtp, fast_ice, use_fast_ice), each
			// getting the previous result as default.
			PhoneCore.p2pRtp = PhoneCore.parseInt(settings.getSetting("p2prtp", "").toLowerCase().trim(),PhoneCore.p2pRtp);
			PhoneCore.p2pSignaling = PhoneCore.parseInt(settings.getSetting("p2psignaling", "").toLowerCase().trim(),PhoneCore.p2pSignaling);
			PhoneCore.p2pRtp = PhoneCore.parseInt(settings.getSetting("fast_ice", "").toLowerCase().trim(),PhoneCore.p2pRtp);
			PhoneCore.p2pRtp = PhoneCore.parseInt(settings.getSetting("use_fast_ice", "").toLowerCase().trim(),PhoneCore.p2pRtp);
			PhoneCore.p2pRtpEncrypt = PhoneCore.parseInt(settings.getSetting("p2prtpencryt", "").toLowerCase().trim(),PhoneCore.p2pRtpEncrypt);
			// A non-positive p2pRtp is only logged here; nothing else changes.
			if (PhoneCore.p2pRtp<=0){
				settings.logEvent(5,"EVENT, not using p2prtp");
			}
			// A positive aqTest forces p2pRtp and useStun to 0 after all their keys were read, so
			// configuration cannot turn them back on later in this method.
			settings.aqTest = PhoneCore.parseInt(settings.getSetting("aqtest", "").toLowerCase().trim(),settings.aqTest);
			if (settings.aqTest>0){
				PhoneCore.p2pRtp=0;
				PhoneCore.useStun=0;
			}
			// Stun wait, media encryption wait, duplicate RTP sending and Nagle settings are plain
			// integer reads.
			settings.waitForStun = PhoneCore.parseInt(settings.getSetting("waitforstun", "").toLowerCase().trim(),settings.waitForStun);
			settings.waitForMediaEnc = PhoneCore.parseInt(settings.getSetting("waitformediaench", "").toLowerCase().trim(),settings.waitForMediaEnc);
			settings.doubleSendRtp = PhoneCore.parseInt(settings.getSetting("doublesendrtp", "").toLowerCase().trim(),settings.doubleSendRtp);
			settings.disableNagle = PhoneCore.parseInt(settings.getSetting("disablenagle", "").toLowerCase().trim(),settings.disableNagle);

			settings.allowShortPackets = PhoneCore.parseInt(settings.getSetting("allowshortpackets", "").toLowerCase().trim(),settings.allowShortPackets);
			settings.allowEcho = PhoneCore.parseInt(settings.getSetting("allowecho", "").toLowerCase().trim(),settings.allowEcho);
			settings.checkSystemHttpProxy = PhoneCore.parseInt(settings.getSetting("checksystemhttpproxy", "").toLowerCase().trim(),settings.checkSystemHttpProxy);
			settings.pastMaxCallCount = PhoneCore.parseInt(settings.getSetting("pastmaxcallcount", "").toLowerCase().trim(),settings.pastMaxCallCount);
			settings.multiRtp = PhoneCore.parseInt(settings.getSetting("multiplertp", "").toLowerCase().trim(),settings.multiRtp);

			settings.userDirType = PhoneCore.parseInt(settings.getSetting("userdirtype", "").toLowerCase().trim(),settings.userDirType);

			// Each codec field is read from two spellings of its key, the underscore form last, so
			// use_gsm is consulted after usegsm.
			settings.codecGsm = PhoneCore.parseInt(settings.getSetting("usegsm", "").toLowerCase().trim(),settings.codecGsm);
			settings.codecGsm = PhoneCore.parseInt(settings.getSetting("use_gsm", "").toLowerCase().trim(),settings.codecGsm);
			settings.codecIlbc = PhoneCore.parseInt(settings.getSetting("useilbc", "").toLowerCase().trim(),settings.codecIlbc);
			settings.codecIlbc = PhoneCore.parseInt(settings.getSetting("use_ilbc", "").toLowerCase().trim(),settings.codecIlbc);
			settings.codecSpeex = PhoneCore.parseInt(settings.getSetting("usespeex", "").toLowerCase().trim(),settings.codecSpeex);
			settings.codecSpeex = PhoneCore.parseInt(settings.getSetting("use_speex", "").toLowerCase().trim(),settings.codecSpeex);
			settings.codecSpeexWb = PhoneCore.parseInt(settings.getSetting("usespeexwb", "").toLowerCase().trim(),settings.codecSpeexWb);
			settings.codecSpeexWb = PhoneCore.parseInt(settings.getSetting("use_speexwb", "").toLowerCase().trim(),settings.codecSpeexWb);
			settings.codecSpeexUwb = PhoneCore.parseInt(settings.getSetting("usespeexuwb", "").toLowerCase().trim(),settings.codecSpeexUwb);
			settings.codecSpeexUwb = PhoneCore.parseInt(settings.getSetting("use_speexuwb", "").toLowerCase().trim(),settings.codecSpeexUwb);

			settings.codecOpus = PhoneCore.parseInt(settings.getSetting("useopus", "").toLowerCase().trim(),settings.codecOpus);
			settings.codecOpus = PhoneCore.parseInt(settings.getSetting("use_opus", "").toLowerCase().trim(),settings.codecOpus);
			settings.codecOpusWb = PhoneCore.parseInt(settings.getSetting("useopuswb", "").toLowerCase().trim(),settings.codecOpusWb);
			settings.codecOpusWb = PhoneCore.parseInt(settings.getSetting("use_opuswb", "").toLowerCase().trim(),settings.codecOpusWb);
			settings.codecOpusUwb = PhoneCore.parseInt(settings.getSetting("useopusuwb", "").toLowerCase().trim(),settings.codecOpusUwb);
			settings.codecOpusUwb = PhoneCore.parseInt(settings.getSetting("use_opusuwb", "").toLowerCase().trim(),settings.codecOpusUwb);
			settings.codecOpusSwb = PhoneCore.parseInt(settings.getSetting("useopusswb", "").toLowerCase().trim(),settings.codecOpusSwb);
			settings.codecOpusSwb = PhoneCore.parseInt(settings.getSetting("use_opusswb", "").toLowerCase().trim(),settings.codecOpusSwb);

			// Opus encoder options (FEC, DTX, VBR, loss, complexity, sample rate, bitrate,
			// bandwidth) are plain integer reads.
			settings.opusCfgFec = PhoneCore.parseInt(settings.getSetting("opus_cfg_fec", "").toLowerCase().trim(),settings.opusCfgFec);
			settings.opusAutoBiw = PhoneCore.parseInt(settings.getSetting("opus_autobiw", "").toLowerCase().trim(),settings.opusAutoBiw);
			settings.opusCfgDtx = PhoneCore.parseInt(settings.getSetting("opus_cfg_dtx", "").toLowerCase().trim(),settings.opusCfgDtx);
			settings.opusCfgVbr = PhoneCore.parseInt(settings.getSetting("opus_cfg_vbr", "").toLowerCase().trim(),settings.opusCfgVbr);
			settings.opusCfgLoss = PhoneCore.parseInt(settings.getSetting("opus_cfg_loss", "").toLowerCase().trim(),settings.opusCfgLoss);
			settings.opusCfgComplexity = PhoneCore.parseInt(settings.getSetting("opus_cfg_complexity", "").toLowerCase().trim(),settings.opusCfgComplexity);
			settings.opusCfgSampleRate = PhoneCore.parseInt(settings.getSetting("opus_cfg_samplerate", "").toLowerCase().trim(),settings.opusCfgSampleRate);
			settings.opusCfgBitrate = PhoneCore.parseInt(settings.getSetting("opus_cfg_bitrate", "").toLowerCase().trim(),settings.opusCfgBitrate);
			settings.opusCfgBw = PhoneCore.parseInt(settings.getSetting("opus_cfg_bw", "").toLowerCase().trim(),settings.opusCfgBw);

			settings.strictIp = PhoneCore.parseInt(settings.getSetting("strictip", "").toLowerCase().trim(),settings.strictIp);
			settings.needUnregister = PhoneCore.parseInt(settings.getSetting("needunregister", "").toLowerCase().trim(),settings.needUnregister);

			settings.disableWbForPstn = PhoneCore.parseInt(settings.getSetting("disablewbforpstn", "").toLowerCase().trim(),settings.disableWbForPstn);
			settings.optimizeCodecConConf = PhoneCore.parseInt(settings.getSetting("optimizecodeconconf", "").toLowerCase().trim(),settings.optimizeCodecConConf);
			settings.disableWbOnMac = PhoneCore.parseInt(settings.getSetting("disablewbonmac", "").toLowerCase().trim(),settings.disableWbOnMac);
			settings.releaseAfterWbCheck = PhoneCore.parseInt(settings.getSetting("releaseafterwidebandcheck", "").toLowerCase().trim(),settings.releaseAfterWbCheck);
			settings.reopenWithDiffSampleRate = PhoneCore.parseInt(settings.getSetting("reopenwithdifferentsamplerate", "").toLowerCase().trim(),settings.reopenWithDiffSampleRate);
			settings.callRetryOnReject = PhoneCore.parseInt(settings.getSetting("callretryonreject", "").toLowerCase().trim(),settings.callRetryOnReject);

			settings.canLoadG729 = PhoneCore.parseInt(settings.getSetting("canloadg729", "").toLowerCase().trim(),settings.canLoadG729);
			settings.canLoadGsm = PhoneCore.parseInt(settings.getSetting("canloadgsm", "").toLowerCase().trim(),settings.canLoadGsm);
			// alwaysAllowLowCodec value 1 is cleared to 0 when any of the listed per-codec keys is
			// non-empty; configureCodecs later maps a remaining 1 to 0 or 2 depending on whether a
			// codec list is configured.
			PhoneCore.alwaysAllowLowCodec = PhoneCore.parseInt(settings.getSetting("alwaysallowlowcodec", "").toLowerCase().trim(),PhoneCore.alwaysAllowLowCodec);
			if (PhoneCore.alwaysAllowLowCodec==1 && (settings.getSetting("useg729", "").length() > 0
					|| settings.getSetting("use_g729", "").length() > 0
					|| settings.getSetting("use_pcmu", "").length() > 0
					|| settings.getSetting("usepcmu", "").length() > 0
					|| settings.getSetting("use_pcma", "").length() > 0
					|| settings.getSetting("use_opus", "").length() > 0
					|| settings.getSetting("use_opuswb", "").length() > 0
					|| settings.getSetting("use_opusuwb", "").length() > 0
					|| settings.getSetting("use_speexwb", "").length() > 0
					|| settings.getSetting("usespeex", "").length() > 0
					|| settings.getSetting("use_speexuwb", "").length() > 0
					|| settings.getSetting("use_gsm", "").length() > 0
					|| settings.getSetting("use_ilbc", "").length() > 0)){
				PhoneCore.alwaysAllowLowCodec = 0;
			}
			// G.729, PCMU and PCMA follow the same two-key pattern as the other codecs, with
			// playring read in between.
			settings.codecG729 = PhoneCore.parseInt(settings.getSetting("useg729", "").toLowerCase().trim(),settings.codecG729);
			settings.codecG729 = PhoneCore.parseInt(settings.getSetting("use_g729", "").toLowerCase().trim(),settings.codecG729);
			settings.playRing = PhoneCore.parseInt(settings.getSetting("playring", "").toLowerCase().trim(),settings.playRing);
			settings.codecPcmu = PhoneCore.parseInt(settings.getSetting("usepcmu", "").toLowerCase().trim(),settings.codecPcmu);
			settings.codecPcmu = PhoneCore.parseInt(settings.getSetting("use_pcmu", "").toLowerCase().trim(),settings.codecPcmu);
			settings.codecPcma = PhoneCore.parseInt(settings.getSetting("usepcma", "").toLowerCase().trim(),settings.codecPcma);
			settings.codecPcma = PhoneCore.parseInt(settings.getSetting("use_pcma", "").toLowerCase().trim(),settings.codecPcma);

			// Video codec enable levels; an H.264 level above 1 is capped at 1 when
			// PhoneCore.osLevel() is below 11.
			settings.useH264 = PhoneCore.parseInt(settings.getSetting("use_h264", "").toLowerCase().trim(),settings.useH264);
			settings.useH261 = PhoneCore.parseInt(settings.getSetting("use_h261", "").toLowerCase().trim(),settings.useH261);
			settings.useH263 = PhoneCore.parseInt(settings.getSetting("use_h263", "").toLowerCase().trim(),settings.useH263);
			settings.useMpeg4 = PhoneCore.parseInt(settings.getSetting("use_mpeg4", "").toLowerCase().trim(),settings.useMpeg4);
			settings.useMpeg2 = PhoneCore.parseInt(settings.getSetting("use_mpeg2", "").toLowerCase().trim(),settings.useMpeg2);
			settings.useMpeg1 = PhoneCore.parseInt(settings.getSetting("use_mpeg1", "").toLowerCase().trim(),settings.useMpeg1);
			settings.useV8 = PhoneCore.parseInt(settings.getSetting("use_v8", "").toLowerCase().trim(),settings.useV8);
			settings.useTheora = PhoneCore.parseInt(settings.getSetting("use_theora", "").toLowerCase().trim(),settings.useTheora);
			if (settings.useH264>1 && PhoneCore.osLevel()<11)
				settings.useH264=1;

			settings.maxJitterPackets = PhoneCore.parseInt(settings.getSetting("maxjitterpackets", "").toLowerCase().trim(),settings.maxJitterPackets);
			settings.codecRetry = PhoneCore.parseInt(settings.getSetting("codecretry", "").toLowerCase().trim(),settings.codecRetry);

			// jitterSize must lie in 0..6; 9 or -1 is replaced by 3.
			settings.jitterSize = PhoneCore.parseInt(settings.getSetting("jittersize", "").toLowerCase().trim(),settings.jitterSize);
			if (settings.jitterSize<0 || settings.jitterSize>6)
				settings.jitterSize = 3;

			// RTP, incoming RTP and signaling ports are parsed with their current values as
			// default.
			settings.rtpPort = PhoneCore.parseInt(settings.getSetting("rtpport", "").toLowerCase().trim(),settings.rtpPort);
			settings.inRtpPort = PhoneCore.parseInt(settings.getSetting("incrtpport", "").toLowerCase().trim(),settings.inRtpPort);
			settings.signalingPort = PhoneCore.parseInt(settings.getSetting("signalingport", "").toLowerCase().trim(),settings.signalingPort);

			// localip is bound through bindLocalIp immediately after it is read, so the binding
			// uses the freshly configured value.
			settings.fawLocalIp = settings.getSetting("fawlocalip", settings.fawLocalIp).trim();
			settings.localIp = settings.getSetting("localip", settings.localIp).trim();
			settings.bindLocalIp(settings.localIp);

			settings.disableWriteToDesktop = PhoneCore.parseInt(settings.getSetting("disablewritetodesktop", "").toLowerCase().trim(),settings.disableWriteToDesktop);
			
			settings.natOpenPackets = PhoneCore.parseInt(settings.getSetting("natopenpackets", "").toLowerCase().trim(),settings.natOpenPackets);

			settings.sendMediaType = PhoneCore.parseInt(settings.getSetting("sendmedia_type", "").toLowerCase().trim(),settings.sendMediaType);
			settings.sendMediaInTo = PhoneCore.parseInt(settings.getSetting("sendmediain_to", "").toLowerCase().trim(),settings.sendMediaInTo);
			settings.sendMediaOutTo = PhoneCore.parseInt(settings.getSetting("sendmediaout_to", "").toLowerCase().trim(),settings.sendMediaOutTo);
			settings.sendMediaFrom = PhoneCore.parseInt(settings.getSetting("sendmedia_from", "").toLowerCase().trim(),settings.sendMediaFrom);
			settings.sendMediaToIp = settings.getSetting("sendmedia_to_ip", settings.sendMediaToIp);
			
			settings.natOpenPacketType = PhoneCore.parseInt(settings.getSetting("natopenpackettype", "").toLowerCase().trim(),settings.natOpenPacketType);

			settings.rejectCallTo = PhoneCore.parseInt(settings.getSetting("rejectcallto", "").toLowerCase().trim(),settings.rejectCallTo);

			// extraregisteraccounts is read only when licenseLevel is above 30; otherwise the
			// field keeps its current value.
			if (settings.licenseLevel>30)
				settings.extraRegisterAccounts = settings.getSetting("extraregisteraccounts", settings.extraRegisterAccounts);
			settings.acceptSrvExpire = PhoneCore.parseInt(settings.getSetting("acceptsrvexpire", "").toLowerCase().trim(),settings.acceptSrvExpire);
			// registerInterval is parsed with 0 as default rather than its current value; only
			// values from 11 to 30000 feed computeRegisterInterval.
			settings.registerInterval = PhoneCore.parseLong(settings.getSetting("registerinterval", "").toLowerCase().trim(),0L);
			if (settings.registerInterval > 10 && settings.registerInterval<30001){
				settings.registerIval = settings.computeRegisterInterval(settings.registerInterval);
			}
			// registerival, when present, replaces any value computed just above.
			settings.registerIval = PhoneCore.parseLong(settings.getSetting("registerival", "").toLowerCase().trim(),settings.registerIval);
			// Values from 1 to 4999 are multiplied by 1000, whether they came from registerival or
			// from computeRegisterInterval; registerival=60 becomes 60000.
			if (settings.registerIval > 0 && settings.registerIval<5000){
				settings.registerIval = settings.registerIval*1000;
			}

			// With no usable registerinterval, one is derived from registerIval using integer
			// division: 60000/1000*2+10 gives 130.
			if (settings.registerIval > 10 && settings.registerInterval<1){
				settings.registerInterval = (settings.registerIval/1000*2)+10;
			}
			// Final floors: registerInterval below 10 (for example 5, which none of the steps
			// above changed) becomes 180, and registerIval below 10 becomes 85.
			if (settings.registerInterval<10){
				settings.registerInterval = 180;
			}
			if (settings.registerIval<10){
				settings.registerIval = 85;
			}

			// Allow list, BLF users, presence users and extra contacts are read as raw strings
			// without trimming.
			settings.allowList = settings.getSetting("allowlist", settings.allowList);
			settings.blfUserList = settings.getSetting("blfuserlist", settings.blfUserList);
			settings.presenceUserList = settings.getSetting("presenceuserlist", settings.presenceUserList);
			settings.exContactList = settings.getSetting("excontactlist", settings.exContactList);

			// From here many options are read through getInt, getBool and getLong with the current
			// field value as default.
			settings.authType = settings.getInt("authtype", settings.authType);
			settings.allowRecordRouteComma = settings.getInt("allowrecordroutecomma", settings.allowRecordRouteComma);
			settings.maxLines = settings.getInt("maxlines", settings.maxLines);
			settings.discMode = settings.getInt("discmode", settings.discMode);
			settings.checkLastSdpConnect = settings.getInt("checklastsdpconnect", settings.checkLastSdpConnect);
			settings.transferMode = settings.getInt("transfertype", settings.transferMode);
			settings.allowReplace = settings.getInt("allowreplace", settings.allowReplace);
			settings.enableDirectCalls = settings.getInt("enabledirectcalls", settings.enableDirectCalls);

			// Service and wakeup options live in static PhoneCore fields, so they are shared
			// rather than per instance.
			PhoneCore.askForWhitelist = settings.getInt("askforwhitelist", PhoneCore.askForWhitelist);
			PhoneCore.scheduledWakeupStarted = settings.getInt("scheduledwakeupstarted", PhoneCore.scheduledWakeupStarted);
			PhoneCore.serviceClassName = settings.getSetting("serviceclassname", PhoneCore.serviceClassName);
			PhoneCore.operationMode = settings.getInt("operation_mode", PhoneCore.operationMode);
			PhoneCore.runService = settings.getInt("runservice", PhoneCore.runService);
			PhoneCore.scheduledWakeup = settings.getInt("scheduledwakeup", PhoneCore.scheduledWakeup);
			settings.checkViaAddress = settings.getInt("checkviaaddress", settings.checkViaAddress);
			settings.audioBufferLength = settings.getInt("audiobufferlength", settings.audioBufferLength);
			settings.enableAudioStreams = settings.getInt("enableaudiostreams", settings.enableAudioStreams);
			settings.hideUsernamePwdInput = settings.getBool("hideusernamepwdinput", settings.hideUsernamePwdInput);
			settings.transferDelay = settings.getInt("transferdelay", settings.transferDelay);
			settings.transfWithReplace = settings.getInt("transfwithreplace", settings.transfWithReplace);
			settings.disconIncomingRefer = settings.getInt("disconincomingrefer", settings.disconIncomingRefer);
			settings.subscribeForTransfer = settings.getInt("subscribefortransfer", settings.subscribeForTransfer);
			PhoneCore.webRtcServerAddress = settings.getSetting("webrtcserveraddress", PhoneCore.webRtcServerAddress);

			settings.vcodec = settings.getSetting("vcodec", settings.vcodec);
			settings.videoBandwidth = settings.getInt("video_bandwidth", settings.videoBandwidth);
			settings.videoWidth = settings.getInt("video_width", settings.videoWidth);
			settings.videoHeight = settings.getInt("video_height", settings.videoHeight);
			settings.videoMinWidth = settings.getInt("video_min_width", settings.videoMinWidth);
			settings.videoMinHeight = settings.getInt("video_min_height", settings.videoMinHeight);
			settings.videoMaxWidth = settings.getInt("video_max_width", settings.videoMaxWidth);
			settings.videoMaxHeight = settings.getInt("video_max_height", settings.videoMaxHeight);
			settings.holdOnTransfer = settings.getInt("holdontransfer", settings.holdOnTransfer);
			// holdtypeonhold and holdtype feed the same field, holdtype read last.
			settings.holdType = settings.getInt("holdtypeonhold", settings.holdType);
			settings.holdType = settings.getInt("holdtype", settings.holdType);
			settings.muteOnHold = settings.getInt("muteonhold", settings.muteOnHold);
			settings.defMute = settings.getInt("defmute", settings.defMute);
			settings.defSetMuted = settings.getInt("defsetmuted", settings.defSetMuted);
			settings.defSetHolded = settings.getInt("defsetholded", settings.defSetHolded);

			PhoneCore.allowCallRedirect = settings.getInt("allowcallredirect", PhoneCore.allowCallRedirect);
			PhoneCore.upnpNat = settings.getInt("upnpnat", PhoneCore.upnpNat);
			PhoneCore.checkVolumeLevel = settings.getInt("checkvolumelevel", PhoneCore.checkVolumeLevel);

			// usecommdevice also picks the audio focus mode: 0 gives audioFocusMode 1, 1 gives 2,
			// other values leave it; the focusaudio key read further down can still replace it.
			int usecommdevice = settings.getInt("usecommdevice", PhoneCore.useCommDevice);
			PhoneCore.useCommDevice = usecommdevice;
			if (usecommdevice == 0)
				settings.audioFocusMode = 1;
			else if (usecommdevice==1)
				settings.audioFocusMode = 2;

			PhoneCore.disableSameCall = settings.getInt("disablesamecall", PhoneCore.disableSameCall);
			settings.forceReregister = settings.getInt("forcereregister", settings.forceReregister);
			settings.enableIpv6 = settings.getBool("enableipv6", settings.enableIpv6);
			settings.searchForLocalAddress = settings.getBool("searchforlocaladdress", settings.searchForLocalAddress);
			settings.acceptHoldChange = settings.getInt("acceptholdchange", settings.acceptHoldChange);
			settings.addContactToRoute = settings.getInt("addcontacttoroute", settings.addContactToRoute);
			settings.httpContentLength = settings.getInt("httpcontentlength", settings.httpContentLength);
			settings.voiceRecording = settings.getInt("voicerecording", settings.voiceRecording);
			settings.keepRecFiles = settings.getInt("keeprecfiles", settings.keepRecFiles);
			// A non-empty androidvoicerecording overrides voicerecording: a true value sets 1,
			// anything parseBool rejects sets 0.
			if (settings.getSetting("androidvoicerecording", "").length()>0){
				if (PhoneCore.parseBool(settings.getSetting("androidvoicerecording", "").toLowerCase().trim(),false))
					settings.voiceRecording = 1;
				else
					settings.voiceRecording = 0;
			}
			// The upload target is passed to setVoiceRecUpload only when non-empty, so an absent
			// key leaves the previous upload setting alone.
			String voicerecupload = settings.getSetting("voicerecupload", "").trim();
			if (voicerecupload.length()>0)
				settings.setVoiceRecUpload(voicerecupload);

			settings.voiceRecFormat = settings.getInt("voicerecformat", settings.voiceRecFormat);
			settings.syncVoiceRec = settings.getInt("syncvoicerec", settings.syncVoiceRec);
			settings.maxVoiceRecDiff = settings.getInt("maxvoicerecdiff", settings.maxVoiceRecDiff);
			// Synchronous voice recording is switched off when enableAudioStreams is below 3,
			// overriding the syncvoicerec key just read.
			if (settings.enableAudioStreams<3)
				settings.syncVoiceRec=0;

			settings.voiceRecordingBuff = settings.getInt("voicerecordingbuff", settings.voiceRecordingBuff);
			settings.voiceRecFileName = settings.getInt("voicerecfilename", settings.voiceRecFileName);
			settings.voiceRecordingUploadSec = settings.getInt("voicerecordinguploadsec", settings.voiceRecordingUploadSec);
			settings.ftpRetry = settings.getInt("ftpretry", settings.ftpRetry);
			settings.voiceRecFileNamePrefix = settings.getSetting("voicerecfilenameprefix", settings.voiceRecFileNamePrefix);
			settings.voiceRecFtpAddr = settings.getSetting("voicerecftp_addr", settings.voiceRecFtpAddr).trim();
			settings.voiceRecHttpAddr = settings.getSetting("voicerechttp_addr", settings.voiceRecHttpAddr).trim();

			settings.httpRecStreaming = settings.getInt("httprecstreaming", settings.httpRecStreaming);
			settings.waitForUnregister = settings.getLong("waitforunregister", settings.waitForUnregister);
			settings.callerIdDisplay = settings.getInt("calleriddisplay", settings.callerIdDisplay);
			PhoneCore.autoUnregister = settings.getLong("autounregister", PhoneCore.autoUnregister);
			settings.rejectAction = settings.getInt("rejectaction", settings.rejectAction);
			// usehttpproxy and use_httpproxy feed the same field, the underscore form read last.
			settings.useHttpProxy = settings.getInt("usehttpproxy", settings.useHttpProxy);
			settings.useHttpProxy = settings.getInt("use_httpproxy", settings.useHttpProxy);
			settings.httpMode = settings.getInt("httpmode", settings.httpMode);

			settings.favorizeContactAddr = settings.getInt("favorizecontactaddr", settings.favorizeContactAddr);
			settings.contactAddress = settings.getInt("contactaddress", settings.contactAddress);

			settings.audioRecThread = settings.getInt("audiorecthread", settings.audioRecThread);
			settings.audioPlayThread = settings.getInt("audioplaythread", settings.audioPlayThread);
			settings.audioPlayThread2 = settings.getInt("audioplaythread2", settings.audioPlayThread2);
			settings.asyncAudioOpen = settings.getInt("asyncaudioopen", settings.asyncAudioOpen);
			settings.discOnTransfer = settings.getInt("discontransfer", settings.discOnTransfer);
			settings.allowMizuServices = settings.getInt("allowmizuservices", settings.allowMizuServices);
			settings.checkSubscriptionState = settings.getInt("checksubscriptionstate", settings.checkSubscriptionState);
			settings.ackForAuthRequest = settings.getInt("ackforauthrequest", settings.ackForAuthRequest);

			// timerSec below 1 falls back to 10.
			settings.timerSec = settings.getLong("timer", settings.timerSec);
			if (settings.timerSec < 1) {
				settings.timerSec = 10;
			}
			// timer2 outside 1..1000 becomes 10; any other value also sets timerDelay to timer2
			// times 12000, so timer2=5 gives 60000, while 10 leaves timerDelay as it was.
			settings.timer2 = settings.getLong("timer2", settings.timer2);
			if (settings.timer2 < 1 || settings.timer2>1000) {
				settings.timer2 = 10;
			}
			if (settings.timer2!=10) {
				settings.timerDelay = settings.timer2*12000;
			}

			settings.audioRecorder = settings.getInt("audiorecorder", settings.audioRecorder);
			settings.useRoutingApi = settings.getInt("useroutingapi", settings.useRoutingApi);
			settings.audioPlayer = settings.getInt("audioplayer", settings.audioPlayer);
			settings.speakerphonePlayer = settings.getInt("speakerphoneplayer", settings.speakerphonePlayer);
			settings.speakerphoneOutput = settings.getInt("speakerphoneoutput", settings.speakerphoneOutput);
			settings.incomingCallAlert = settings.getInt("incomingcallalert", settings.incomingCallAlert);
			settings.forceWifi = settings.getInt("forcewifi", settings.forceWifi);

			settings.aSpeakerMode = settings.getInt("aspeakermode", settings.aSpeakerMode);
			settings.autoUseBluetooth = settings.getInt("autousebluetooth", settings.autoUseBluetooth);

			settings.acceptHeader = settings.getSetting("acceptheader", settings.acceptHeader);
			settings.allowEventsHeader = settings.getSetting("alloweventsheader", settings.allowEventsHeader);

			// charset is read from charset then charset_sip; charsetBytes from charset_bytes.
			PhoneCore.charset = settings.getSetting("charset", PhoneCore.charset);
			PhoneCore.charset = settings.getSetting("charset_sip", PhoneCore.charset);
			PhoneCore.charsetBytes = settings.getSetting("charset_bytes", PhoneCore.charsetBytes);
			// An unsupported charset name is replaced by UTF-8, or by ISO-8859-1 when the
			// unsupported name was UTF-8 itself, and cleared when that replacement is unsupported
			// too; an illegal name makes Charset.isSupported throw, which is logged and leaves the
			// configured name in place.
			if (PhoneCore.charset.length()>0){
				try{
					if (!Charset.isSupported(PhoneCore.charset)){
						PhoneCore.charset = !PhoneCore.charset.equalsIgnoreCase("UTF-8") ? "UTF-8" : "ISO-8859-1";
						if (!Charset.isSupported(PhoneCore.charset)) PhoneCore.charset = "";
					}
				}catch(Throwable e){
					settings.logException(5, "phone.charset_sip not supported", e);
				}
			}
			// Same fallback rule for the byte charset: an unsupported name is replaced by UTF-8,
			// or ISO-8859-1 if the name was UTF-8, and emptied if neither is supported.
			if (PhoneCore.charsetBytes.length()>0){
				try{
					if (!Charset.isSupported(PhoneCore.charsetBytes)){
						PhoneCore.charsetBytes = !PhoneCore.charsetBytes.equalsIgnoreCase("UTF-8") ? "UTF-8" : "ISO-8859-1";
						if (!Charset.isSupported(PhoneCore.charsetBytes)) PhoneCore.charsetBytes = "";
					}
				}catch(Throwable e){
					settings.logException(5, "phone.charset_bytes not supported", e);
				}
			}

			// focusaudio is read after the usecommdevice mapping, so an explicit value replaces
			// that mapping.
			settings.audioFocusMode = settings.getInt("focusaudio",settings.audioFocusMode);
			settings.speakerMode = settings.getInt("speakermode",settings.speakerMode);
			settings.rtcp = settings.getBool("rtcp",settings.rtcp);

			settings.prack = settings.getBool("prack",settings.prack);
			settings.sendRegistrationEvent = settings.getBool("sendregistrationevent",settings.sendRegistrationEvent);
			// alternateLocalPorts is kept as the raw string.
			PhoneCore.alternateLocalPorts = settings.getSetting("alternatelocalports", PhoneCore.alternateLocalPorts);

			settings.hasConnect = settings.getBool("hasconnect",settings.hasConnect);
			PhoneCore.hasGui = settings.getBool("hasgui",PhoneCore.hasGui);

			settings.localAddrFromSock = settings.getInt("localaddrfromsock",settings.localAddrFromSock);
			settings.udpConnect = settings.getInt("udpconnect",settings.udpConnect);
			settings.optionsAnswer = settings.getInt("optionsanswer",settings.optionsAnswer);
			settings.voicemail = settings.getInt("voicemail",settings.voicemail);
			
			// adbtlc is parsed with 0 as default; two specific values call setModeB or setModeA on
			// the account, and any other value calls neither.
			int adbtlc = PhoneCore.parseInt(settings.getSetting("adbtlc", ""),0);
			if (adbtlc==741){
				sipAccount.setModeB();
			}else if (adbtlc==914){
				sipAccount.setModeA();
			}
			// Voicemail is forced off for license levels below 30, after the voicemail key was
			// read.
			if (settings.licenseLevel < 30)
				settings.voicemail = 0;
			PhoneCore.voicemailNum = settings.getSetting("voicemailnum", PhoneCore.voicemailNum);
			// The mustconnect key is read after the register=2 handling, so an explicit value
			// replaces what that branch set.
			settings.mustConnect = settings.getBool("mustconnect",settings.mustConnect);
			settings.preferUserSettings = settings.getBool("preferusersettings",settings.preferUserSettings);
			settings.hasHold = settings.getBool("hashold",settings.hasHold);
			settings.hasMute = settings.getBool("hasmute",settings.hasMute);

			// SRV record lookup, failover and weighting are plain integer reads.
			settings.checkSrvRecords = settings.getInt("checksrvrecords",settings.checkSrvRecords);
			settings.srvCanFailOver = settings.getInt("srvcanfailower",settings.srvCanFailOver);
			settings.srvAllWeight = settings.getInt("srvallweight",settings.srvAllWeight);
			settings.hasRedial = settings.getBool("hasredial",settings.hasRedial);
			settings.useAudioDevicePlayback = settings.getBool("useaudiodeviceplayback",settings.useAudioDevicePlayback);
			settings.useAudioDeviceRecord = settings.getBool("useaudiodevicerecord",settings.useAudioDeviceRecord);
			settings.conferenceAllowed = settings.getBool("hasconference",settings.conferenceAllowed);
			settings.hasAudio = settings.getBool("hasaudio",settings.hasAudio);
			PhoneCore.logToConsole = settings.getBool("logtoconsole",PhoneCore.logToConsole);
			settings.changeAudioDevImmediate = settings.getBool("changeaudiodevimmediate",settings.changeAudioDevImmediate);

			settings.forceGc = settings.getInt("forcegc",settings.forceGc);

			settings.invRecordRoute = settings.getBool("invrecordroute",settings.invRecordRoute);
			settings.changeSpToRing = settings.getInt("changesptoring",settings.changeSpToRing);
			PhoneCore.sendSessionProgress = settings.getInt("sendsessionprogress",PhoneCore.sendSessionProgress);
			settings.discCode = settings.getInt("disccode",settings.discCode);
			settings.disableLocalhostQuery = settings.getInt("disablelocalhostquery",settings.disableLocalhostQuery);
			settings.userRejectDiscCode = settings.getInt("userrejectdisccode",settings.userRejectDiscCode);
			// keepAliveIval values from 1 to 999 are multiplied by 1000, so 30 becomes 30000.
			settings.keepAliveIval = settings.getLong("keepaliveival",settings.keepAliveIval);
			if (settings.keepAliveIval > 0 && settings.keepAliveIval<1000){
				settings.keepAliveIval = settings.keepAliveIval*1000;
			}

			// sipkeepalive is parsed with true as default; only a value parseBool reads as false
			// disables SIP keep-alive by zeroing the interval.
			if (!PhoneCore.parseBool(settings.getSetting("sipkeepalive", "").trim(), true)) {
				settings.keepAliveIval = 0;
			}
			settings.rtpKeepAliveIval = settings.getLong("rtpkeepaliveival",settings.rtpKeepAliveIval);
			settings.keepAliveType = settings.getInt("keepalivetype",settings.keepAliveType);
			// presenceexpiresec and presenceexpire feed the same field, presenceexpire read last.
			settings.presenceExpire = settings.getLong("presenceexpiresec",settings.presenceExpire);
			settings.presenceExpire = settings.getLong("presenceexpire",settings.presenceExpire);
			// The ring timeout is read from a misspelled key and then from the correct one, the
			// correct one last.
			settings.ringTimeout = PhoneCore.parseLong(settings.getSetting("ringtimeot", ""),settings.ringTimeout);
			settings.ringTimeout = PhoneCore.parseLong(settings.getSetting("ringtimeout", ""),settings.ringTimeout);
			// callTimeoutEff is the timeout actually applied: a configured value below 1 becomes
			// 18 hours in milliseconds (18*60*60000 = 64800000), otherwise the configured value is
			// used as is.
			settings.callTimeout = PhoneCore.parseLong(settings.getSetting("calltimeout", ""),settings.callTimeout);
			if (settings.callTimeout<1)
				settings.callTimeoutEff = 18*60*60000L;
			else
				settings.callTimeoutEff = settings.callTimeout;

			// The incoming-call popup flag is read from three boolean keys in turn.
			settings.incomingCallPopup = PhoneCore.parseBool(settings.getSetting("hasincomigcall", ""),settings.incomingCallPopup);
			settings.incomingCallPopup = PhoneCore.parseBool(settings.getSetting("hasincomingcall", ""),settings.incomingCallPopup);
			settings.incomingCallPopup = PhoneCore.parseBool(settings.getSetting("hasincomingcallpopup", ""),settings.incomingCallPopup);
			// The integer incomingcallpopup has the last word: above 0 turns the popup on, 0 turns
			// it off, and the -1 default or any negative value leaves the boolean result.
			int tmpincomingcallpopup = PhoneCore.parseInt(settings.getSetting("incomingcallpopup", ""),-1);
			if (tmpincomingcallpopup>0)
				settings.incomingCallPopup = true;
			else if (tmpincomingcallpopup==0)
				settings.incomingCallPopup = false;

			// Logo, stereo, recording order, echo cancel on one platform, Opus on a 32-bit build,
			// RTP on mute, headset check and FCM flags are plain boolean reads.
			settings.hasLogo = PhoneCore.parseBool(settings.getSetting("haslogo", ""),settings.hasLogo);
			settings.stereoMode = PhoneCore.parseBool(settings.getSetting("stereomode", ""),settings.stereoMode);
			settings.startRecordingFirst = PhoneCore.parseBool(settings.getSetting("startrecordingfirst", ""),settings.startRecordingFirst);

			settings.enableAeconMac = PhoneCore.parseBool(settings.getSetting("enableaeconmac", ""),settings.enableAeconMac);
			settings.opusOnMac32bit = PhoneCore.parseBool(settings.getSetting("opusonmac32bit", ""),settings.opusOnMac32bit);

			settings.sendRtpOnMuted = PhoneCore.parseBool(settings.getSetting("sendrtponmuted", ""),settings.sendRtpOnMuted);
			settings.checkHeadset = PhoneCore.parseBool(settings.getSetting("checkheadset", ""),settings.checkHeadset);
			PhoneCore.fcmSent = PhoneCore.parseBool(settings.getSetting("fcmsent", ""),PhoneCore.fcmSent);
			settings.sendRtpOnFailed = PhoneCore.parseBool(settings.getSetting("sendrtponfailed", ""),settings.sendRtpOnFailed);

			settings.getSetting("messagedlg", "");

			settings.sendMac = PhoneCore.parseBool(settings.getSetting("sendmac", ""),settings.sendMac);
			settings.sendSipLine = settings.getSetting("sendsipline", settings.sendSipLine);
			settings.ringtone = settings.getSetting("ringtone",settings.ringtone);
			settings.beepOnConnect = PhoneCore.parseBool(settings.getSetting("beeponconnect", ""),settings.beepOnConnect);
			settings.beepOnIncoming = PhoneCore.parseBool(settings.getSetting("beeponincoming", ""),settings.beepOnIncoming);
			settings.ringInCall = PhoneCore.parseBool(settings.getSetting("ringincall", ""),settings.ringInCall);
			settings.beepType = PhoneCore.parseBool(settings.getSetting("beeptype", ""),settings.beepType);
			settings.vadStatIval = PhoneCore.parseLong(settings.getSetting("vadstat_ival", ""),settings.vadStatIval);
			settings.enableNoMicVoiceWarning = PhoneCore.parseBool(settings.getSetting("enablenomicvoicewarning", ""),settings.enableNoMicVoiceWarning);

			// vadStat 1 is raised to 2 on a CPU score above 1500.
			settings.vadStat = PhoneCore.parseInt(settings.getSetting("vadstat", ""),settings.vadStat);
			if (settings.vadStat==1 && settings.cpuScore()>1500){
				settings.vadStat = 2;
			}
			// A VAD statistics level above 1 pushes vadMode to 4 when vadMode is below 4 and not
			// 1; the alwaysvad and vad keys read next can still replace it.
			if (settings.vadStat>1 && (settings.vadMode<4 && settings.vadMode!=1)){
				settings.vadMode = 4;
			}
			settings.vadMode = PhoneCore.parseInt(settings.getSetting("alwaysvad", ""),settings.vadMode);
			settings.vadMode = PhoneCore.parseInt(settings.getSetting("vad", ""),settings.vadMode);

			settings.proximitySensor = PhoneCore.parseBool(settings.getSetting("proximitysensor", ""),settings.proximitySensor);
			settings.plc = PhoneCore.parseBool(settings.getSetting("plc", ""),settings.plc);

			// aec2 is parsed with 1 as default and only steers aecFast and aecVolume: 0 or less
			// clears aecFast, 2 sets aecFast to 2, 3 or more also sets aecVolume to 2, and 1 sets
			// aecFast to 2 only when aec is above 2.
			settings.aec = PhoneCore.parseInt(settings.getSetting("aec", ""),settings.aec);
			int aec2 = PhoneCore.parseInt(settings.getSetting("aec2", ""),1);
			if (aec2<=0){
				settings.aecFast = 0;
			}else if (aec2>1){
				settings.aecFast = 2;
				if (aec2>2){
					settings.aecVolume = 2;
				}
			}else if (aec2==1){
				if (settings.aec>2)
					settings.aecFast = 2;
			}

			// With aecFast still 1 and aec on, PhoneCore.applyAecDefaults runs before the aec_fast
			// and aec_volume keys are read.
			if (settings.aecFast==1 && settings.aec>0){
				PhoneCore.applyAecDefaults();		
			}

			// Explicit aec_fast and aec_volume values replace whatever the aec2 mapping produced.
			settings.aecFast = PhoneCore.parseInt(settings.getSetting("aec_fast", ""),settings.aecFast);
			settings.aecVolume = PhoneCore.parseInt(settings.getSetting("aec_volume", ""),settings.aecVolume);

			if (settings.aec<=0 && settings.aecFast==1){
				settings.aecFast = 0; //aecfast depends on aec
			}

			// denoise is read here and again further down with the same key.
			settings.denoise = PhoneCore.parseInt(settings.getSetting("denoise", ""),settings.denoise);

			// The silence suppression key is spelled as it appears; the auto value -1 becomes 0,
			// then 1 only when the CPU score is above 1000, the network quality is 0 or less, and
			// silenceSuppressForce, still at its value before its key is read below, is not 0.
			settings.silenceSuppress = PhoneCore.parseInt(settings.getSetting("silencesupress", ""),settings.silenceSuppress);	
			if (settings.silenceSuppress==-1){ //-1 means auto mode
				settings.silenceSuppress=0;				
				if (settings.cpuScore()>1000 && settings.getNetQuality()<=0  && settings.silenceSuppressForce!=0){
					sipAccount.log(5,"EVENT, auto enable silence supress on slow network");
					settings.silenceSuppress=1;
				}
			}

			// A force value of 0 or 1 then overrides the result; other force values leave it.
			settings.silenceSuppressForce = PhoneCore.parseInt(settings.getSetting("silencesupressforce", ""),settings.silenceSuppressForce);
			if (settings.silenceSuppressForce==0)
				settings.silenceSuppress=0;
			else if (settings.silenceSuppressForce==1)
				settings.silenceSuppress=1;

			// rtLevel is raised to 3 when the CPU score is above 2000.
			if (PhoneCore.rtLevel<3 && settings.cpuScore() > 2000)
				PhoneCore.rtLevel=3;

			settings.agc = PhoneCore.parseInt(settings.getSetting("agc", ""),settings.agc);
			settings.denoise = PhoneCore.parseInt(settings.getSetting("denoise", ""),settings.denoise);
			// silencesupress_fast gets silenceSuppress as its default, so without the key it
			// copies the value decided above.
			settings.silenceSuppressFast = PhoneCore.parseInt(settings.getSetting("silencesupress_fast", ""),settings.silenceSuppress);
			settings.agc = PhoneCore.parseInt(settings.getSetting("agc", ""),settings.agc);
			settings.agcFast = PhoneCore.parseInt(settings.getSetting("agc_fast", ""),settings.agcFast);

			// applyAecDefaults runs again whenever aec is below 3.
			if (settings.aec<3)
				PhoneCore.applyAecDefaults();
			// Frame count and ptime settings; configureCodecs later sets incCodecFrameCount only
			// when codecFrameCount is still 0.
			settings.codecFrameCount = PhoneCore.parseInt(settings.getSetting("codecframecount", ""),settings.codecFrameCount);
			settings.useLastRecvFrameCount = PhoneCore.parseInt(settings.getSetting("uselastrecvframecount", ""),settings.useLastRecvFrameCount);
			settings.ptime = PhoneCore.parseInt(settings.getSetting("ptime", ""),settings.ptime);
			settings.incCodecFrameCount = PhoneCore.parseInt(settings.getSetting("inccodecframecount", ""),settings.incCodecFrameCount);
			settings.incCodecFrameCountHttp = PhoneCore.parseInt(settings.getSetting("inccodecframecounthttp", ""),settings.incCodecFrameCountHttp);

			settings.autoServerSelect = PhoneCore.parseBool(settings.getSetting("autoserverselect", ""),settings.autoServerSelect);

			settings.hasVolume = PhoneCore.parseInt(settings.getSetting("hasvolume", "").toLowerCase().trim(),settings.hasVolume);
			PhoneCore.hasChat = PhoneCore.parseInt(settings.getSetting("haschat", "").toLowerCase().trim(),PhoneCore.hasChat);

			settings.hasCall = PhoneCore.parseInt(settings.getSetting("hascall", "").toLowerCase().trim(),settings.hasCall);
			settings.volumeIcons = PhoneCore.parseInt(settings.getSetting("volumeicons", "").toLowerCase().trim(),settings.volumeIcons);

			// pwdEncrypted is read here and decides in applyCallAndAuth whether the stored
			// password is passed through decryptValue.
			settings.pwdEncrypted = PhoneCore.parseInt(settings.getSetting("pwdencrypted", "").toLowerCase().trim(),settings.pwdEncrypted);

			// applyEncryption runs only when encryptionSeries is above 1.
			PhoneCore.encryptionMethod = PhoneCore.parseInt(settings.getSetting("encryptionmethod", "").toLowerCase().trim(),PhoneCore.encryptionMethod);
			PhoneCore.encryptionSeries = PhoneCore.parseInt(settings.getSetting("encryptionseries", "").toLowerCase().trim(),PhoneCore.encryptionSeries);
			if (PhoneCore.encryptionSeries>1)
				settings.applyEncryption();

			settings.aecRecBuffCount = PhoneCore.parseInt(settings.getSetting("aecrecbuffcount", "").toLowerCase().trim(),settings.aecRecBuffCount);

			// stats is read from two keys, jsscripstats last.
			settings.stats = PhoneCore.parseInt(settings.getSetting("stats", "").toLowerCase().trim(),settings.stats);
			settings.stats = PhoneCore.parseInt(settings.getSetting("jsscripstats", "").toLowerCase().trim(),settings.stats);

			settings.webPhoneToJsMode = PhoneCore.parseInt(settings.getSetting("webphonetojsmode", "").toLowerCase().trim(),settings.webPhoneToJsMode);
			settings.keepDeviceAwakeInCall = PhoneCore.parseInt(settings.getSetting("keepdeviceawakeincall", "").toLowerCase().trim(),settings.keepDeviceAwakeInCall);

			// HTTP session timeout, echo filter length and SDP check are plain reads.
			settings.httpSessionTimeout = PhoneCore.parseLong(settings.getSetting("httpsessiontimeout", "").toLowerCase().trim(),settings.httpSessionTimeout);
			settings.aecFilterLength = PhoneCore.parseInt(settings.getSetting("aecfilterlength", "").toLowerCase().trim(),settings.aecFilterLength);
			settings.checkIfSdpReceived = PhoneCore.parseInt(settings.getSetting("checkifsdpreceived", "").toLowerCase().trim(),settings.checkIfSdpReceived);
			int sdpcount = settings.sdpCount;

			// Lock, multi-line GUI, CPU locks, auto mute, auto accept, auto ignore, hidden calls
			// and native audio are plain reads.
			settings.unlockPhone = PhoneCore.parseInt(settings.getSetting("unlockphone", "").toLowerCase().trim(),settings.unlockPhone);
			settings.multiLineGui = PhoneCore.parseBool(settings.getSetting("multilinegui", "").toLowerCase().trim(),settings.multiLineGui);

			settings.handleAppletStop = PhoneCore.parseInt(settings.getSetting("handleappletstop", "").toLowerCase().trim(),settings.handleAppletStop);
			settings.cpuAlwaysPartialLock = PhoneCore.parseInt(settings.getSetting("cpualwayspartiallock", "").toLowerCase().trim(),settings.cpuAlwaysPartialLock);
			settings.cpuPartialLock = PhoneCore.parseInt(settings.getSetting("cpupartiallock", "").toLowerCase().trim(),settings.cpuPartialLock);
			settings.autoMute = PhoneCore.parseLong(settings.getSetting("automute", "").toLowerCase().trim(),settings.autoMute);
			settings.autoAccept = PhoneCore.parseBool(settings.getSetting("autoaccept", "").toLowerCase().trim(),settings.autoAccept);
			settings.autoIgnore = PhoneCore.parseInt(settings.getSetting("autoignore", "").toLowerCase().trim(),settings.autoIgnore);
			settings.hideAutoCalls = PhoneCore.parseInt(settings.getSetting("hideautocalls", "").toLowerCase().trim(),settings.hideAutoCalls);
			settings.useNativeAudio = PhoneCore.parseInt(settings.getSetting("usenativeaudio", "").toLowerCase().trim(),settings.useNativeAudio);

			PhoneCore.checkVolumeSettings = PhoneCore.parseInt(settings.getSetting("checkvolumesettings", "").toLowerCase().trim(),PhoneCore.checkVolumeSettings);
			PhoneCore.separateChatDiag = PhoneCore.parseInt(settings.getSetting("separatechatdiag", "").toLowerCase().trim(),PhoneCore.separateChatDiag);

			// rejectonphonebusy value 2 keeps the busy forward target; see the check after the
			// auto-answer block.
			settings.rejectOnPhoneBusy = PhoneCore.parseInt(settings.getSetting("rejectonphonebusy", "").toLowerCase().trim(),settings.rejectOnPhoneBusy);
			// The local rejectonvoipbusy starts at 3 and changes only when its key is non-empty;
			// it is compared with 2 further down.
			int rejectonvoipbusy = 3;
			if (settings.getSetting("rejectonvoipbusy", "").length()>0){
				rejectonvoipbusy = PhoneCore.parseCode(settings.getSetting("rejectonvoipbusy", "").toLowerCase().trim(),3);
				// A value of 3 (also the parseCode default) is resolved by CPU score: below 770
				// gives 0, otherwise 1.
				if (rejectonvoipbusy==3){
					if (settings.cpuScore() < 770)
						rejectonvoipbusy=0;
					else
						rejectonvoipbusy=1;
				}
				// Only 0 enables rejectOnVoipBusy; 1, 2 or any other code disables it.
				if (rejectonvoipbusy==0)
					settings.rejectOnVoipBusy = true;
				else
					settings.rejectOnVoipBusy = false;
			}

			// Call forward targets are trimmed strings; an empty string means no forward target.
			settings.callForwardOnBusy = settings.getSetting("callforwardonbusy", settings.callForwardOnBusy).trim();
			settings.callForwardAlways = settings.getSetting("callforwardalways", settings.callForwardAlways).trim();
			settings.callForwardOnNoAnswer = settings.getSetting("callforwardonnoanswer", settings.callForwardOnNoAnswer).trim();
			settings.allowTransferNotConnected =  PhoneCore.parseInt(settings.getSetting("allowtransfernotconnectedcalls", "").toLowerCase().trim(),settings.allowTransferNotConnected);
			// rejectonbusy is read after the code above and replaces rejectOnVoipBusy when
			// present.
			settings.rejectOnVoipBusy = PhoneCore.parseBool(settings.getSetting("rejectonbusy", "").toLowerCase().trim(),settings.rejectOnVoipBusy);
			settings.autoHold = PhoneCore.parseLong(settings.getSetting("autohold", "").toLowerCase().trim(),settings.autoHold);
			settings.detectDtmf = PhoneCore.parseLong(settings.getSetting("detectdtmf", "").toLowerCase().trim(),settings.detectDtmf);

			// autoanswer_forward is parsed with -1 as default; -1, other negative values and
			// values above 5 change nothing, while 0 to 5 each reset forwarding and auto answer
			// into one fixed combination.
			int autoanswerforward = PhoneCore.parseCode(settings.getSetting("autoanswer_forward", "").toLowerCase().trim(),-1);
			if (autoanswerforward>=0){
				if (autoanswerforward == 0){
					// Mode 0: no forwarding, no auto ignore, no auto accept.
					settings.callForwardAlways = "";
					settings.callForwardAlways2 = "";
					settings.callForwardOnNoAnswer = "";
					settings.autoIgnore = 0;
					settings.autoAccept = false;
				}else if (autoanswerforward == 1){
					// Mode 1: forwarding cleared as in mode 0, but incoming calls are auto
					// accepted.
					settings.callForwardAlways = "";
					settings.callForwardAlways2 = "";
					settings.callForwardOnNoAnswer = "";
					settings.autoIgnore = 0;
					settings.autoAccept = true;
				}else if (autoanswerforward == 2){
					// Mode 2: forward always, taking the first non-empty target among always,
					// busy, the second always target and no-answer, and clear the second target.
					if (settings.callForwardAlways.length()<=0)
						settings.callForwardAlways = settings.callForwardOnBusy;
					if (settings.callForwardAlways.length()<=0)
						settings.callForwardAlways = settings.callForwardAlways2;
					if (settings.callForwardAlways.length()<=0)
						settings.callForwardAlways = settings.callForwardOnNoAnswer;
					settings.callForwardAlways2 = "";
					settings.autoIgnore = 0;
					settings.autoAccept = false;
				}else if (autoanswerforward == 3){
					// Mode 3: move the target into callForwardAlways2, taking always then busy,
					// and clear callForwardAlways.
					if (settings.callForwardAlways2.length()<=0)
						settings.callForwardAlways2 = settings.callForwardAlways;
					if (settings.callForwardAlways2.length()<=0)
						settings.callForwardAlways2 = settings.callForwardOnBusy;
					settings.callForwardAlways = "";
					settings.autoIgnore = 0;
					settings.autoAccept = false;
				}else if (autoanswerforward == 4){
					// Mode 4 and mode 5 clear both always targets and set autoIgnore to 1 or 2
					// respectively.
					settings.callForwardAlways = "";
					settings.callForwardAlways2 = "";
					settings.autoIgnore = 1;
					settings.autoAccept = false;
				}else if (autoanswerforward == 5){
					settings.callForwardAlways = "";
					settings.callForwardAlways2 = "";
					settings.autoIgnore = 2;
					settings.autoAccept = false;
				}
			}

			// The busy forward target is kept only when rejectOnPhoneBusy or the local
			// rejectonvoipbusy is 2; with rejectonvoipbusy left at 3 and rejectOnPhoneBusy 0, it
			// is cleared.
			if (settings.rejectOnPhoneBusy!=2 && rejectonvoipbusy!=2)
				settings.callForwardOnBusy = "";

			// xDidChange counts down by one per run and the decremented value is saved back, so a
			// stored 3 is saved as 2 and reaches 0 after three runs.
			PhoneCore.xDidChange = PhoneCore.parseInt(settings.getSetting("xdidchange", "").trim(), PhoneCore.xDidChange );
			if (PhoneCore.xDidChange>0) {
				PhoneCore.xDidChange--;
				settings.saveIntSetting("xdidchange", PhoneCore.xDidChange);
			}
			
			settings.recAudioBuffers = PhoneCore.parseInt(settings.getSetting("recaudiobuffers", "").toLowerCase().trim(),settings.recAudioBuffers);
			settings.recAudioMode = PhoneCore.parseInt(settings.getSetting("recaudiomode", "").toLowerCase().trim(),settings.recAudioMode);

			// polling is read from two keys and then copied to pollingCopy before events are read.
			settings.polling = PhoneCore.parseInt(settings.getSetting("polling", "").toLowerCase().trim(),settings.polling);
			settings.polling = PhoneCore.parseInt(settings.getSetting("jsscriptpoll", "").toLowerCase().trim(),settings.polling);
			settings.pollingCopy = settings.polling;
			// events is read from four keys in turn, javascriptevents last.
			settings.events = PhoneCore.parseInt(settings.getSetting("events", "").toLowerCase().trim(),settings.events);
			settings.events = PhoneCore.parseInt(settings.getSetting("jsscriptevents", "").toLowerCase().trim(),settings.events);
			settings.events = PhoneCore.parseInt(settings.getSetting("jsscriptevent", "").toLowerCase().trim(),settings.events);
			settings.events = PhoneCore.parseInt(settings.getSetting("javascriptevents", "").toLowerCase().trim(),settings.events);

			// Final codec, DTMF mode, background calls, early DTMF and PCMA encoding mode are
			// plain integer reads.
			settings.setFinalCodec = PhoneCore.parseInt(settings.getSetting("setfinalcodec", "").toLowerCase().trim(),settings.setFinalCodec);
			settings.dtmfMode = PhoneCore.parseInt(settings.getSetting("dtmfmode", "").toLowerCase().trim(),settings.dtmfMode);
			PhoneCore.backgroundCalls = PhoneCore.parseInt(settings.getSetting("backgroundcalls", "").toLowerCase().trim(),PhoneCore.backgroundCalls);
			settings.sendEarlyDtmf = PhoneCore.parseInt(settings.getSetting("sendearlydtmf", "").toLowerCase().trim(),settings.sendEarlyDtmf);
			settings.pcmaEncMode = PhoneCore.parseInt(settings.getSetting("pcmaencmode", "").toLowerCase().trim(),settings.pcmaEncMode);
			// With media timeout below 1, mediaTimeoutNotify defaults to 0 instead of its current
			// value, so an absent key resets it.
			settings.mediaTimeout = PhoneCore.parseLong(settings.getSetting("mediatimeout", "").toLowerCase().trim(),settings.mediaTimeout);
			if (settings.mediaTimeout<1)
				settings.mediaTimeoutNotify = PhoneCore.parseLong(settings.getSetting("mediatimeoutnotify", "").toLowerCase().trim(),0L);
			else
				settings.mediaTimeoutNotify = PhoneCore.parseLong(settings.getSetting("mediatimeoutnotify", "").toLowerCase().trim(),settings.mediaTimeoutNotify);

			// Maximum SIP message size, number normalization, audio line and ring options, DNS,
			// TLS and domain options are plain reads.
			settings.maxSipMessageSize = PhoneCore.parseInt(settings.getSetting("maxsipmessagesize", "").toLowerCase().trim(),settings.maxSipMessageSize);

			PhoneCore.normalizeNumber = PhoneCore.parseInt(settings.getSetting("normalizenumber", "").toLowerCase().trim(),PhoneCore.normalizeNumber);
			settings.canCloseAudioLine = PhoneCore.parseInt(settings.getSetting("cancloseaudioline", "").toLowerCase().trim(),settings.canCloseAudioLine);
			settings.noStopRing = PhoneCore.parseInt(settings.getSetting("nostopring", "").toLowerCase().trim(),settings.noStopRing);
			settings.stopRingBeforePlay = PhoneCore.parseInt(settings.getSetting("stopringbeforeplay", "").toLowerCase().trim(),settings.stopRingBeforePlay);
			settings.singleAudioStream = PhoneCore.parseInt(settings.getSetting("singleaudiostream", "").toLowerCase().trim(),settings.singleAudioStream);
			settings.forceSingleAudioStream = PhoneCore.parseInt(settings.getSetting("forcesingleautiostream", "").toLowerCase().trim(),settings.forceSingleAudioStream);
			settings.strictAudioCheck = PhoneCore.parseInt(settings.getSetting("strictaudiocheck", "").toLowerCase().trim(),settings.strictAudioCheck);
			settings.jsAsyncSend = PhoneCore.parseInt(settings.getSetting("jsasyncsend", "").toLowerCase().trim(),settings.jsAsyncSend);
			settings.separateAudioPlayerForEp = PhoneCore.parseInt(settings.getSetting("separateaudioplayerforep", "").toLowerCase().trim(),settings.separateAudioPlayerForEp);
			settings.dnsLookup = PhoneCore.parseInt(settings.getSetting("dnslookup", "").toLowerCase().trim(),settings.dnsLookup);
			settings.saveDnsResults = PhoneCore.parseInt(settings.getSetting("savednsresults", "").toLowerCase().trim(),settings.saveDnsResults);
			settings.waitForClose = PhoneCore.parseInt(settings.getSetting("waitforclose", "").toLowerCase().trim(),settings.waitForClose);
			settings.tlsPolicy = PhoneCore.parseInt(settings.getSetting("tlspolicy", "").toLowerCase().trim(),settings.tlsPolicy);
			settings.tlsContext = settings.getSetting("tlscontext", settings.tlsContext);

			settings.sipDomain = settings.getSetting("sipdomain", settings.sipDomain);
			PhoneCore.ssidVal = settings.getSetting("ssidval", PhoneCore.ssidVal);

			settings.changeSpToRing = PhoneCore.parseInt(settings.getSetting("changesptoring", "").toLowerCase().trim(),settings.changeSpToRing);
			settings.increasePriority = PhoneCore.parseInt(settings.getSetting("increasepriority", "").toLowerCase().trim(),settings.increasePriority);

			// offlinechat is read twice: as an integer flag and as trimmed text for
			// offlineChatText.
			PhoneCore.offlineChat = PhoneCore.parseInt(settings.getSetting("offlinechat", "").trim(),PhoneCore.offlineChat);
			PhoneCore.offlineChatText = settings.getSetting("offlinechat", PhoneCore.offlineChatText).trim();
			PhoneCore.base64Chat = PhoneCore.parseInt(settings.getSetting("base64chat", "").trim(),PhoneCore.base64Chat);

			// Legacy true and false values of sendearlymedia set earlyMedia to 5 or 2 and return
			// from initConfig at once, so the numeric form and the earlymedia key below are not
			// read in that case.
			String se = settings.getSetting("sendearlymedia","");
			if (se.equals("true")){ //only for backward compatibility
				settings.earlyMedia=5;
				return;
			}
			if (se.equals("false")){ //only for backward compatibility
				settings.earlyMedia=2;
				return;
			}

			// Numeric sendearlymedia is shifted by 3 when positive, so 1 becomes 4 while 0 stays
			// 0; negative values and the -1 default leave earlyMedia.
			int nSendEarlyMedia = PhoneCore.parseInt(settings.getSetting("sendearlymedia", "").toLowerCase().trim(),-1);
			if (nSendEarlyMedia>=0){
				if (nSendEarlyMedia>0)
					nSendEarlyMedia+=3;
				settings.earlyMedia=nSendEarlyMedia;
			}

			// earlymedia is read last and, when present, replaces the value derived from
			// sendearlymedia.
			settings.earlyMedia = PhoneCore.parseInt(settings.getSetting("earlymedia", "").toLowerCase().trim(), settings.earlyMedia);
		}
		catch(Throwable ex)
		{
			// initState 3 marks that the main option block did not complete; the exception is
			// logged at level 3.
			settings.initState=3;
			settings.logError(3, "init 0", ex);
		}

	}

	/**
	 * Settles the auto-call flag, the upper server list, the server address and the caller and
	 * auth names, all from getStoredSetting values. The server address passes a placeholder check,
	 * a chain of operator-code and dotted-host candidates, preset and default overrides, optional
	 * auto-provisioning and a tunnel-server fallback before it is handed to the account; a dotless
	 * name is taken as an operator code. sipAccount.answered ends true when no usable address
	 * remains.
	 */
	final void resolveServerAddress()
	{
		// Auto-call default depends on recordCallPhase: above 1 defaults to true, exactly 1
		// defaults to false, and 0 or less keeps the current autoCallPending; in every case a
		// non-empty call key is preferred over autocall.
		try
		{
			if (settings.recordCallPhase > 0) {
				if (settings.recordCallPhase>1) {
					if (settings.getStoredSetting("call", "").length() > 0) {
						sipAccount.autoCallPending = PhoneCore.parseBool(settings.getStoredSetting("call", "").toLowerCase().trim(), true);
					}else {
						sipAccount.autoCallPending = PhoneCore.parseBool(settings.getStoredSetting("autocall", "").toLowerCase().trim(), true);
					}
				}else {
					if (settings.getStoredSetting("call", "").length() > 0) {
						sipAccount.autoCallPending = PhoneCore.parseBool(settings.getStoredSetting("call", "").toLowerCase().trim(), false);
					}else {
						sipAccount.autoCallPending = PhoneCore.parseBool(settings.getStoredSetting("autocall", "").toLowerCase().trim(), false);
					}
				}
			}else {
				if (settings.getStoredSetting("call", "").length() > 0) {
					sipAccount.autoCallPending = PhoneCore.parseBool(settings.getStoredSetting("call", "").toLowerCase().trim(), sipAccount.autoCallPending);
				} else {
					sipAccount.autoCallPending = PhoneCore.parseBool(settings.getStoredSetting("autocall", "").toLowerCase().trim(), sipAccount.autoCallPending);
				}
			}
		}
		catch(Throwable ex)
		{
		}

		// Failures in this large block are swallowed, so fields already assigned keep their values
		// and the rest is skipped.
		try
		{
			// Upper server names are lowercased and trimmed, so later substring checks compare
			// lowercase text.
			settings.upperServer = settings.getStoredSetting("upperserver", settings.upperServer).toLowerCase().trim();
			PhoneCore.upperServerDomain = settings.getStoredSetting("upperserverdomain", PhoneCore.upperServerDomain).toLowerCase().trim();
			settings.log(5,"EVENT, upper server set0 to "+settings.upperServer+" "+PhoneCore.upperServerDomain,false);
			// The upper server is appended, wrapped in commas, only when the list is non-empty,
			// already contains uppersrv and does not yet contain the name; indexOf is a substring
			// test, so a.b counts as present inside xa.bc.
			if (settings.upperServer.length()>0  && PhoneCore.upperServerList.length()>0 && PhoneCore.upperServerList.indexOf(settings.upperServer)<0 && PhoneCore.upperServerList.indexOf("uppersrv")>=0){
				PhoneCore.upperServerList += ","+settings.upperServer.toLowerCase()+",";
			}
			if (PhoneCore.upperServerDomain.length()>0  && PhoneCore.upperServerList.length()>0 && PhoneCore.upperServerList.indexOf(PhoneCore.upperServerDomain)<0 && PhoneCore.upperServerList.indexOf("uppersrv")>=0){
				PhoneCore.upperServerList += ","+PhoneCore.upperServerDomain.toLowerCase()+",";
			}

			// user_server is the address entered by the user; it wins over the other candidates in
			// the chains below.
			String user_server = settings.getStoredSetting("serveraddress_user", "").trim();

			// orig_server falls back from serveraddress_orig to serveraddress and then to the user
			// entry while still blank.
			String orig_server = settings.getStoredSetting("serveraddress_orig", PhoneCore.defaultServerAddress).trim();
			if (orig_server.trim().length() <= 0){
				orig_server = settings.getStoredSetting("serveraddress", PhoneCore.defaultServerAddress).trim();
				if (orig_server.trim().length() <= 0){
					orig_server = user_server;
				}
			}

			// server_addr is read from a further key with orig_server as its default.
			String server_addr = settings.getStoredSetting("s63g45", orig_server).trim();
			// A one-word alias, compared ignoring case, is replaced by a host built from a fixed
			// prefix and settings.brandDomain.
			if (server_addr.length()>0 && server_addr.equalsIgnoreCase("mizu"))
				server_addr = "voip."+settings.brandDomain;
			// answered starts false and is set true below whenever the address is a placeholder or
			// ends empty.
			sipAccount.answered=false;

			// Placeholder detection: four names compared ignoring case, plus two prefixes compared
			// case-sensitively with indexOf==0, so "Enter server" is not caught while "ENTER
			// server" is.
			if (server_addr.equalsIgnoreCase("YOURSIPDOMAIN.COM")
					|| server_addr.equalsIgnoreCase("serveraddress")
					|| server_addr.equalsIgnoreCase("YOURSIPDOMAIN")
					|| server_addr.equalsIgnoreCase("mydomain.com")
					|| server_addr.indexOf("ENTER ")==0
					|| server_addr.indexOf("SERVERADDRESS")==0
			){
				sipAccount.answered=true;
				server_addr = "";
				settings.log(1,"ERROR, the serveraddress is not configured",false);
				sipAccount.setChatStatus("Serveraddress is not configured");
			}

			// serverHost is built from the first dotless candidate in a fixed order (user entry,
			// server_addr, upper server, upper domain, then their stored values), the upper ones
			// only when upperServerLevel is above 0; finding one leaves op_server_check true.
			boolean op_server_check=true;

			//a server name without a dot is an operator code
			if (user_server.length()>0 && user_server.indexOf(".")<0)
				settings.serverHost = PhoneCore.buildServerName(user_server,user_server);
			else if (server_addr.length()>0 && server_addr.indexOf(".")<0)
				settings.serverHost = PhoneCore.buildServerName(server_addr,server_addr);
			else if (settings.upperServer.length()>0 && settings.upperServer.indexOf(".")<0 && PhoneCore.upperServerLevel>0)
				settings.serverHost = PhoneCore.buildServerName(settings.upperServer,settings.upperServer);
			else if (PhoneCore.upperServerDomain.length()>0 && PhoneCore.upperServerDomain.indexOf(".")<0 && PhoneCore.upperServerLevel>0)
				settings.serverHost = PhoneCore.buildServerName(PhoneCore.upperServerDomain,PhoneCore.upperServerDomain);
			else if (settings.getStoredSetting("serveraddress","").length()>0 && settings.getStoredSetting("serveraddress","").indexOf(".")<0)
				settings.serverHost = PhoneCore.buildServerName(settings.getStoredSetting("serveraddress",""),settings.getStoredSetting("serveraddress",""));
			else if (settings.getStoredSetting("upperserver","").length()>0 && settings.getStoredSetting("upperserver","").indexOf(".")<0 && PhoneCore.upperServerLevel>0)
				settings.serverHost = PhoneCore.buildServerName(settings.getStoredSetting("upperserver",""),settings.getStoredSetting("upperserver",""));
			else if (settings.getStoredSetting("upperserverdomain","").length()>0 && settings.getStoredSetting("upperserverdomain","").indexOf(".")<0 && PhoneCore.upperServerLevel>0)
				settings.serverHost = PhoneCore.buildServerName(settings.getStoredSetting("upperserverdomain",""),settings.getStoredSetting("upperserverdomain",""));
			else {
				// No operator code was found: op_server_check becomes false, which later allows
				// auto-provisioning only when autoProvisioning is 2 or more, and serverHost takes
				// the first non-empty candidate instead.
				op_server_check=false;
				if (user_server.length()>0)
					settings.serverHost = PhoneCore.buildServerName(user_server,user_server);
				else if (server_addr.length()>0)
					settings.serverHost = PhoneCore.buildServerName(server_addr,server_addr);
				else if (settings.upperServer.length()>0)
					settings.serverHost = PhoneCore.buildServerName(settings.upperServer,settings.upperServer);
				else if (PhoneCore.upperServerDomain.length()>0)
					settings.serverHost = PhoneCore.buildServerName(PhoneCore.upperServerDomain,PhoneCore.upperServerDomain);
			}

			// When server_addr is empty or dotless and the user entry contains a dot past its
			// first character, the user entry becomes the server address.
			if (!(server_addr.length()>0 && server_addr.indexOf(".")>=0) && user_server.length()>0 && user_server.indexOf(".")>0)
				server_addr = user_server;

			// A preset address replaces server_addr unless the address is locked and server_addr
			// is non-empty.
			if (PhoneCore.presetServerAddress.length() > 0 && (!settings.serverAddressLocked || server_addr.length()<=0))
				server_addr = PhoneCore.presetServerAddress;

			// A dotted default address fills in when server_addr is still empty or dotless.
			if ((server_addr.length()<=0 || server_addr.indexOf(".")<0) && PhoneCore.defaultServerAddress.length()>0 && PhoneCore.defaultServerAddress.indexOf(".")>0)
				server_addr = PhoneCore.defaultServerAddress;

			// Upper server adjustment applies only when upperServerConfig is set and
			// upperServerLevel is above 0.
			if (settings.upperServerConfig.length()>0 && PhoneCore.upperServerLevel>0){
				// If the upper server already has a dot, or the upper domain is unusable, the
				// domain is not used; a dotted fallback then replaces a dotless upper server, but
				// only at level 2 or more.
				if ((settings.upperServer.length()>0 && settings.upperServer.indexOf(".")>0) || PhoneCore.upperServerDomain.length()<=0 || PhoneCore.upperServerDomain.indexOf(".")<=0){
					if ((settings.upperServer.length()<=0 || settings.upperServer.indexOf(".")<=0) && PhoneCore.upperServerFallback.length()>0 && PhoneCore.upperServerFallback.indexOf(".")>0 && PhoneCore.upperServerLevel>1){
						settings.upperServer=PhoneCore.upperServerFallback;
						settings.log(5,"EVENT, upper server set2 to "+settings.upperServer,false);
					}
				}else {
					// Otherwise the upper server is dotless and the domain is dotted, so the
					// domain becomes the upper server.
					settings.upperServer=PhoneCore.upperServerDomain;
					settings.log(5,"EVENT, upper server set1 to "+settings.upperServer,false);
				}
			}

			// Provisioning state: 0 none, 1 after a check, 2, 3 or 4 before provisioning; the
			// state is computed only when autoProvisioning is positive and either an operator code
			// was found or autoProvisioning is 2 or more.
			settings.autoProvisionState=0;
			if (PhoneCore.autoProvisioning > 0 && (op_server_check || PhoneCore.autoProvisioning >=2)){
				settings.autoProvisionState = 1;
				// Disabled provisioning or provisionMode 1 leaves state 0, so no provision call is
				// made.
				if (PhoneCore.provisionDisabled || settings.provisionMode==1) {
					settings.autoProvisionState = 0;
				}else if (server_addr.length() <= 0 || server_addr.indexOf(".")<0) {
					// No dotted server address gives state 4, the strongest request; with
					// autoProvisioning 1 and operator code op12 but no address, provision is
					// called with the arguments for state 3 and above.
					settings.autoProvisionState = 4;
				}else if (PhoneCore.autoProvisioning<3 && (settings.upperServerConfig.length()<=0 || PhoneCore.upperServerLevel<=1 || (settings.upperServer.length()>0 && settings.upperServer.indexOf(".")>=0))){
					// With autoProvisioning below 3 and no blocking upper-server setup,
					// provisioning is forced (state 3) only when serverHost differs from the
					// stored lastopcode.
					if (settings.serverHost.length()>0){
						settings.lastOpcode=settings.getStoredSetting("lastopcode", "");
						if (settings.lastOpcode.length()>0 && !settings.serverHost.equals(settings.lastOpcode))
							settings.autoProvisionState=3; 
					}
				}else {
					// Every remaining case also gets state 3.
					settings.autoProvisionState = 3;
				}

				// State 3 becomes 2 when an upper server configuration exists, which routes it to
				// the second provision call.
				if (settings.autoProvisionState==3 && settings.upperServerConfig.length()>0){
					settings.autoProvisionState = 2;
				}

				settings.log(5,"EVENT, autoprovisioning check "+PhoneCore.describeValue(PhoneCore.autoProvisioning)+" "+PhoneCore.describeValue(settings.autoProvisionState)+" "+server_addr+" "+settings.upperServer,false);

				// States 3 and 4 call provision with the first argument combination; states 1 and
				// 2 use the second; a non-empty provisionedServer replaces server_addr and lowers
				// a state above 1 to 1.
				if (settings.autoProvisionState>=3){
					settings.provision(settings.serverHost, true, false, 1);
					if (settings.provisionedServer.length()>0){
						if (settings.autoProvisionState>1)
							settings.autoProvisionState=1;
						server_addr = settings.provisionedServer;
						settings.log(5,"EVENT, upperserver after autoprovisioning a is: "+server_addr,false);
					}else {
						// Only the state 3 or 4 path reports a failed provisioning to the user
						// through the chat status; the other path only logs.
						settings.log(1,"ERROR, autoprovisioning failed",false);
						sipAccount.setChatStatus("Autoprovisioning failed");
						settings.log(5,"EVENT, upperserver after autoprovisioning b is: "+server_addr,false);
					}
				}else if (settings.autoProvisionState >0){
					settings.provision(settings.serverHost, false, true, 2);
					if (settings.provisionedServer.length()>0){
						if (settings.autoProvisionState>1)
							settings.autoProvisionState=1;
						server_addr = settings.provisionedServer;
						settings.log(5,"EVENT, upperserver after autoprovisioning c is: "+server_addr,false);
					}else {
						settings.log(5,"EVENT, upperserver after autoprovisioning d is: "+server_addr,false);
					}
				}
			}

			// The placeholder check runs again because preset, default, provisioned values or the
			// user entry may have replaced the address since the first check.
			if (server_addr.length()<=0){
				sipAccount.answered=true;
			}else if (server_addr.equalsIgnoreCase("YOURSIPDOMAIN.COM")
					|| server_addr.equalsIgnoreCase("serveraddress")
					|| server_addr.equalsIgnoreCase("YOURSIPDOMAIN")
					|| server_addr.equalsIgnoreCase("mydomain.com")
					|| server_addr.indexOf("ENTER ")==0
					|| server_addr.indexOf("SERVERADDRESS")==0
			){
				sipAccount.answered=true;
				server_addr = "";
				settings.log(1,"ERROR, the serveraddress is not configured correctly",false);
				sipAccount.setChatStatus("Serveraddress is not configured correctly");
			}

			//if still no server, continue with tunnel server address
			if ((server_addr.length() <= 0 || server_addr.indexOf(".")<0) && settings.tunnelServerHostname.length()>0 && settings.tunnelServerHostname.indexOf(".")>0){
				server_addr = settings.tunnelServerHostname;
				settings.log(5,"EVENT, set serveraddr after tunnel server addr: "+server_addr,false);
			}

			// A server address containing brandDomain raises wsPtrtState to 7 when below 3, sets
			// wsPtrtLevel to 2 and lifts licenseLevel to at least 40; otherwise a state of 7 is
			// reset to wsPtrtDefault when that is not negative.
			if (server_addr.indexOf(settings.brandDomain)>=0){
				if (PhoneCore.wsPtrtState<3)
					PhoneCore.wsPtrtState = 7;
				PhoneCore.wsPtrtLevel = 2;
				if (settings.licenseLevel<40)
					settings.licenseLevel = 40;
				settings.log(5,"EVENT,set iswsptrt1 to "+PhoneCore.describeValue(PhoneCore.wsPtrtState),false);
			}else if (PhoneCore.wsPtrtState==7 && PhoneCore.wsPtrtDefault>=0){
				PhoneCore.wsPtrtState=PhoneCore.wsPtrtDefault;
				settings.log(5,"EVENT,set iswsptrt2 to "+PhoneCore.describeValue(PhoneCore.wsPtrtState),false);
			}

			// Logs the chosen address together with a local address; the numeric argument is
			// passed as it stands.
			sipAccount.log(5,"EVENT, serveraddress setting is "+server_addr+" ("+settings.localAddress(78498,true)+")");

			// With transport 2 and no colon in the address, the standard SIP-over-TLS port is
			// appended, so sip.example.org becomes sip.example.org:5061; an address already
			// holding a colon is left alone.
			if (settings.transport==2 && server_addr.length()>0 && server_addr.indexOf(":")<0){
				server_addr+=":5061";
			}

			// The account gets the address only when no preset address exists, and serveraddress
			// is saved back only when the stored value differs from the account's server after
			// setServerAddress.
			if (server_addr.length()>0 && PhoneCore.presetServerAddress.length() <= 0) { 
				sipAccount.setServerAddress(server_addr);
				if (!settings.getStoredSetting("serveraddress", "").trim().equals(sipAccount.server))
					settings.saveSetting("serveraddress", sipAccount.server,false,0);
			}

			// A configured SIP user name override replaces the account user name before the caller
			// ID chain, which uses it as default.
			if (settings.sipUsernameOverride.length()>0) {
				sipAccount.username = settings.sipUsernameOverride;
			}

			// Stale cached names: when username and sipusername differ, their stored old copies
			// are both set and equal, the current value that still equals that old value is
			// cleared together with its old copy.
			String username = settings.getStoredSetting("username", "");
			String sipusername = settings.getStoredSetting("sipusername", "");
			String old_username = settings.getStoredSetting("oldusername", "");
			String old_sipusername = settings.getStoredSetting("oldsipusername", "");
			if (username.length()>0 && sipusername.length()>0 && !username.equals(sipusername)  && old_username.length()>0 && old_sipusername.length()>0 && old_username.equals(old_sipusername)){
				// With old names both 100, username 200 and sipusername 100, sipusername and
				// oldsipusername are cleared.
				if (old_username.equals(sipusername)){
					sipAccount.log(5,"EVENT,clear old cached sipusername "+sipusername);
					settings.clearSetting("sipusername","");
					settings.clearSetting("oldsipusername","");
				}else if (old_username.equals(username)){
					sipAccount.log(5,"EVENT,clear old cached username "+username);
					settings.clearSetting("username","");
					settings.clearSetting("oldusername","");
				}
			}

			// Caller ID comes from callerid, then username, then a further key, each read with the
			// previous result as default, starting from the account user name.
			String def_callerid = sipAccount.username;
			String callerid = settings.getStoredSetting("callerid", def_callerid);
			callerid = settings.getStoredSetting("username", callerid);
			callerid = settings.getStoredSetting("t47r41", callerid).trim();
			// The placeholder pair USERNAME with PASSWORD and no md5 blanks the caller ID.
			if (callerid.equals("USERNAME") && settings.getStoredSetting("password", "").equals("PASSWORD") && settings.md5.length() <= 0)
				callerid = ""; 
			// The account user name is set to the caller ID here and may be replaced again a few
			// lines down.
			sipAccount.username = callerid;

			// The auth name comes from sipusername and then authusername, starting from the
			// account's current authUser.
			sipusername = settings.getStoredSetting("sipusername", sipAccount.authUser);
			sipusername = settings.getStoredSetting("authusername", sipusername);
			// A placeholder auth name under the same placeholder conditions borrows the caller ID;
			// auth USERNAME with caller ID 1001 becomes 1001.
			if (sipusername.equals("USERNAME") && settings.getStoredSetting("password", "").equals("PASSWORD") && settings.md5.length() <= 0)
				sipusername = callerid; 
			if (sipusername.equals("USERNAME") && settings.getStoredSetting("password", "").equals("PASSWORD") && settings.md5.length() <= 0)
				sipusername = ""; 

			// When the auth name equals the caller ID or is empty and the stored callerid differs
			// from it, the stored callerid becomes the account user name and the computed caller
			// ID becomes the auth name; callerid 5000 with username 1001 and no auth name gives
			// user 5000 and auth 1001.
			String orig_callerid;
			if ((sipusername.equals(callerid) || sipusername.length() <= 0) && settings.getStoredSetting("callerid", callerid).length()>0
					&& !(orig_callerid = settings.getStoredSetting("callerid", callerid)).equals(callerid)){
				sipAccount.username = orig_callerid;
				sipusername = callerid;
			}else{
				orig_callerid = callerid;
			}

			// The auth user is written last, after any swap above.
			sipAccount.authUser = sipusername;

			sipAccount.log(5,"EVENT,sipusername (auth) is "+sipusername);
			sipAccount.log(5,"EVENT,username (callerid) is "+orig_callerid);
			sipAccount.log(5,"EVENT,callto is "+PhoneCore.defaultCaller+" "+sipAccount.accountName);
			// The display name keeps its current value unless displayname is stored.
			sipAccount.displayName = settings.getStoredSetting("displayname", sipAccount.displayName);
		}
		catch(Throwable ex)
		{
		}

	}

	/**
	 * Decides tunneling and encryption mode and, for the tunneled paths, reroutes the account
	 * through the tunnel server by clearing its route fields and moving the real server into the
	 * upper server slot. It then applies proxy, header, API and statistic values and the video
	 * configuration, whose cfgvideo code is applied before and again after the per-key video
	 * values, and finally gates video by license. It reads sipAccount.server, authUser and
	 * username and settings.tunnelMode, which other methods here write.
	 */
	final void configureTunneling()
	{
		try
		{
			// prepareProvisioning is called first with empty and false arguments.
			settings.prepareProvisioning("", false, false);

			// The default tunneling level uses tunnelCallCount before it is reloaded from
			// currtunneledcall below: above 102 calls without PhoneCore.hasPro() gives 0, an
			// existing tunnelingMode of 2 or more gives 2, anything else 1.
			int defaultTunneling;
			if (settings.tunnelCallCount > 102 && !PhoneCore.hasPro())
				defaultTunneling = 0;
			else if (PhoneCore.tunnelingMode >= 2)
				defaultTunneling = 2;
			else
				defaultTunneling = 1;

			// tunnelMode 1 takes encryption from the first non-empty of four keys; 0 forces it
			// off, 2 forces it on, and any other mode leaves useEncryption unchanged.
			if (settings.tunnelMode == 1){
				String encrypt = settings.getStoredSetting("encrypt", "");
				if (encrypt.length()<=0)
					encrypt = settings.getStoredSetting("encrypted", "");
				if (encrypt.length()<=0)
					encrypt = settings.getStoredSetting("useencryption", "");
				if (encrypt.length()<=0)
					encrypt = settings.getStoredSetting("use_encryption", "");
				encrypt = encrypt.toLowerCase().trim();

				PhoneCore.useEncryption = PhoneCore.parseBool(encrypt, PhoneCore.useEncryption);
			}else if (settings.tunnelMode == 0){
				PhoneCore.useEncryption = false;
			}else if (settings.tunnelMode == 2){
				PhoneCore.useEncryption = true;
			}
			// Encryption without a direct server disables STUN unless useStun is already 4 or
			// more.
			if (PhoneCore.useEncryption && PhoneCore.directServerAddress.length()<=0 && PhoneCore.useStun<4) 
				PhoneCore.useStun = 0;

			// The tunneled call count is reloaded from storage for the limit check below.
			settings.tunnelCallCount = PhoneCore.parseInt(settings.getStoredSetting("currtunneledcall", ""),settings.tunnelCallCount);

			// usetunneling gets the default computed above.
			PhoneCore.tunnelingMode = PhoneCore.parseInt(settings.getStoredSetting("usetunneling", "").toLowerCase().trim(),defaultTunneling);
			// Level 1 is dropped when the encryption setup does not fit, there is no direct
			// server, and the account has no server or neither an auth nor a user name.
			if (PhoneCore.tunnelingMode==1 && (PhoneCore.encryptionMethod != 21 || !PhoneCore.useEncryption || settings.tunnelLookup.length() <= 0) && PhoneCore.directServerAddress.length()<=0 && (sipAccount.server.length()<=0 || (sipAccount.authUser.length() <= 0 && sipAccount.username.length() <= 0))) {
				sipAccount.log(5,"EVENT,disable tunneling 1");
				PhoneCore.tunnelingMode = 0;
			}

			// At 100 or more tunneled calls without PhoneCore.hasPro(), tunneling is disabled, a
			// notice with the call count is shown and a warning is logged.
			if (PhoneCore.tunnelingMode > 0 && settings.tunnelCallCount >= 100 && !PhoneCore.hasPro()){
				sipAccount.log(5,"EVENT,disable tunneling 2");
				PhoneCore.tunnelingMode = 0;
				String msg = "You must upgrade to SoftphonePro ($39) if you wish to continue using the tunneling service (the Acmevoice tunneling service was already used for "+PhoneCore.describeValue(settings.tunnelCallCount)+" calls)";
				settings.showNotice(msg, 0);
				sipAccount.log(0,"WARNING,tunneling call limit reached. Upgrade to Pro needed.");
			}

			// Both flags are set from the tunneling level alone, replacing the encryption choice
			// made from tunnelMode above; that earlier choice still affected the STUN step.
			if (PhoneCore.tunnelingMode < 2) {
				PhoneCore.autoTransportDetect = false;
				PhoneCore.useEncryption = false;
			}else {	 
				sipAccount.log(4,"EVENT,tunneling set to 1aaa");
				PhoneCore.autoTransportDetect = true;
				PhoneCore.useEncryption = true;
			}

			// Level 1 with a direct server, no proxy line, no tunnel server and transport other
			// than 1 turns auto-detection and encryption back on.
			if (PhoneCore.tunnelingMode==1 && PhoneCore.directServerAddress.length()>0 && sipAccount.statusLine.length()<=0 && PhoneCore.tunnelServerAddress.length() <= 0 && settings.transport != 1) {
				sipAccount.log(4,"EVENT,tunneling set to 1a");
				PhoneCore.autoTransportDetect = true;
				PhoneCore.useEncryption = true;
			}
			else if (PhoneCore.tunnelingMode > 1) {
				// Level 2 or more always enables auto-detection and encryption.
				sipAccount.log(4,"EVENT,tunneling set to 2");
				PhoneCore.autoTransportDetect = true;
				PhoneCore.useEncryption = true;
				// With a tunnel server, a known server and no upper server, traffic is routed
				// through the tunnel server.
				if (PhoneCore.tunnelServerAddress.length() >0 && sipAccount.server.length() > 0
						&& settings.upperServer.length()<=0
						){
					//tunnel data through the tunnel server using the serveraddress as upper server
					sipAccount.log(4,"EVENT,tunneling set to 2b "+PhoneCore.tunnelServerAddress);
					// All primary, proxy, current and route fields are cleared so no cached route
					// to the old server remains.
					sipAccount.primaryServer = "";
					sipAccount.primaryServerIp = "";
					sipAccount.primaryServerPort = 0;
					sipAccount.proxyServer = "";
					sipAccount.statusLine = "";
					sipAccount.proxyServerIp = "";
					sipAccount.proxyServerPort = 0;
					sipAccount.currentServer = "";
					sipAccount.currentServerIp = "";
					sipAccount.currentServerPort = 0;
					sipAccount.currentServerDomain = "";
					sipAccount.selectedRoute = "";
					sipAccount.routeState = 0;
					// directServerAddress briefly holds the old server so it can be copied into
					// upperServer, then is emptied at the end of this branch.
					PhoneCore.directServerAddress = sipAccount.server;
					settings.upperServer = PhoneCore.directServerAddress;
					// The tunnel server becomes the account server and its host is resolved for
					// currentServerIp, with the port taken from the same address.
					sipAccount.server = PhoneCore.tunnelServerAddress;
					sipAccount.currentServer = sipAccount.server;
					sipAccount.primaryServer = sipAccount.server;
					sipAccount.currentServerIp = settings.resolveHost(PhoneCore.hostOf(PhoneCore.tunnelServerAddress), 0, true);
					sipAccount.currentServerPort = PhoneCore.portOf(PhoneCore.tunnelServerAddress);
					// Unlike the level 1 path below, the direct server address ends empty here.
					PhoneCore.directServerAddress = "";
				}
			}
			else if (PhoneCore.tunnelingMode==1 && sipAccount.statusLine.length()<=0 && PhoneCore.tunnelServerAddress.length() > 0 && settings.transport != 1 && sipAccount.server.length() > 0
					&& settings.hostCached.equals(PhoneCore.hostOf(sipAccount.server))
					&& settings.isAllowedHost(settings.resolveHost(PhoneCore.hostOf(sipAccount.server), 0, true))
			){
				// Level 1 path through the tunnel server: allowed only when the cached host
				// matches the server host and its resolved address passes isAllowedHost.
				sipAccount.log(4,"EVENT,tunneling set to 1a");
				sipAccount.primaryServer = "";
				sipAccount.primaryServerIp = "";
				sipAccount.primaryServerPort = 0;
				sipAccount.proxyServer = "";
				sipAccount.statusLine = "";
				sipAccount.proxyServerIp = "";
				sipAccount.proxyServerPort = 0;
				sipAccount.currentServer = "";
				sipAccount.currentServerIp = "";
				sipAccount.currentServerPort = 0;
				sipAccount.currentServerDomain = "";
				sipAccount.selectedRoute = "";
				sipAccount.routeState = 0;
				PhoneCore.autoTransportDetect = true;
				PhoneCore.useEncryption = true;
				// Here the old server stays in directServerAddress as well as in upperServer.
				PhoneCore.directServerAddress = sipAccount.server;
				sipAccount.server = PhoneCore.tunnelServerAddress;
				sipAccount.currentServer = sipAccount.server;
				settings.upperServer = PhoneCore.directServerAddress;
				sipAccount.currentServerIp = settings.resolveHost(PhoneCore.hostOf(PhoneCore.tunnelServerAddress), 0, true);
				sipAccount.currentServerPort = PhoneCore.portOf(PhoneCore.tunnelServerAddress);
				// routeState -1 marks this route as set by the tunneling step, unlike the 0 used
				// when clearing.
				sipAccount.routeState = -1;
				sipAccount.selectedRoute = "";
			}
			else if (PhoneCore.tunnelingMode==1) {
				// Level 1 in any other case only logs; no route is changed.
				sipAccount.log(4,"EVENT,tunneling set to 1b");
			}
		}
		catch(Throwable ex)
		{
		}

		// The brand domain test repeats on sipAccount.server, which the tunneling steps may have
		// just replaced.
		try
		{
			if (sipAccount.server.indexOf(settings.brandDomain)>=0){
				if (PhoneCore.wsPtrtState<3)
					PhoneCore.wsPtrtState = 7;
				PhoneCore.wsPtrtLevel = 2;
				if (settings.licenseLevel<40)
					settings.licenseLevel = 40;
				settings.log(5,"EVENT,set iswsptrt3 to "+PhoneCore.describeValue(PhoneCore.wsPtrtState),false);
			}else if (PhoneCore.wsPtrtState==7 && PhoneCore.wsPtrtDefault>=0){
				PhoneCore.wsPtrtState=PhoneCore.wsPtrtDefault;
				settings.log(5,"EVENT,set iswsptrt4 to "+PhoneCore.describeValue(PhoneCore.wsPtrtState),false);
			}

			// transportKind() 3, 4 or 5 forces tunnelMode 2 and clears useStun and userPort,
			// without the useStun 4 exception used in initConfig.
			if (settings.transportKind() == 3 || settings.transportKind() == 4 || settings.transportKind() == 5){
				settings.tunnelMode = 2;
				PhoneCore.useStun = 0;
				settings.userPort = 0;
			}
			else if (PhoneCore.useEncryption && PhoneCore.directServerAddress.length()<=0) { 
				// Encryption without a direct server likewise clears userPort and useStun.
				settings.userPort = 0;
				PhoneCore.useStun = 0;
			}

			// Network speed, CPU speed and QoS values are plain integer reads from storage.
			settings.cfgNetworkSpeed = PhoneCore.parseInt(settings.getStoredSetting("cfgnetworkspeed", "").toLowerCase().trim(),settings.cfgNetworkSpeed);
			settings.cfgCpuSpeed = PhoneCore.parseInt(settings.getStoredSetting("cfgcpuspeed", "").toLowerCase().trim(),settings.cfgCpuSpeed);

			settings.setQos = PhoneCore.parseInt(settings.getStoredSetting("setqos", "").toLowerCase().trim(),settings.setQos);
		}
		catch(Throwable ex)
		{
		}

		try
		{
			// The proxy address, held in statusLine, comes from proxyaddress, then sipproxy, then
			// defaultProxy; the tunneling checks above saw statusLine as it was before this
			// reload.
			sipAccount.statusLine = settings.getStoredSetting("proxyaddress", "").trim();
			if (sipAccount.statusLine.length()<=0){
				sipAccount.statusLine = settings.getStoredSetting("sipproxy", "").trim();
			}
			if (sipAccount.statusLine.length()<=0){
				sipAccount.statusLine = PhoneCore.defaultProxy;
			}

			// The default caller becomes the display name only when the account name is empty.
			if (PhoneCore.defaultCaller.length()>0 && sipAccount.accountName.length()<=0){
				sipAccount.setDisplayName(PhoneCore.defaultCaller);
			}

			// The proxy is applied as both proxy and outbound proxy, but only when no preset
			// server address exists.
			if (sipAccount.statusLine.length()>0 && PhoneCore.presetServerAddress.length() <= 0){
				sipAccount.proxyServer = sipAccount.statusLine;
				sipAccount.outboundProxy = sipAccount.proxyServer;
			}

			settings.filters = settings.filters;
			// The stored number rewrite rules replace the current ones only when longer; filters
			// "a" and stored "a,b" give "a,b".
			String filters = settings.getStoredSetting("numrewriterules", settings.filters).trim();
			if (filters.length() > settings.filters.length())
				settings.filters = filters;
			if (settings.filters.length() > 0) {
				sipAccount.log(5, "EVENT, number rewrite rules: " + settings.filters);
			}
		}
		catch(Throwable ex)
		{
		}

		try
		{
			// A non-empty custom header is merged into settings.sipHeader through appendHeader.
			String sipheader = settings.getStoredSetting("customsipheader", "").trim();
			if (sipheader.length()>0)
				settings.sipHeader = settings.appendHeader(settings.sipHeader,sipheader);
		}
		catch(Throwable ex)
		{
		}

		try
		{
			// API keys, URLs, STUN servers and ports, statistics counters, exit options and known
			// domain and IP are plain trimmed reads from storage.
			settings.apiKey = settings.getStoredSetting("apikey", settings.apiKey).trim();
			settings.serverApiKey = settings.getStoredSetting("serverapikey", settings.serverApiKey).trim();
			settings.serverApiUrl = settings.getStoredSetting("serverapiurl", settings.serverApiUrl).trim();
			settings.archive = settings.getStoredSetting("archive", settings.archive).trim();
			PhoneCore.httpServerAddress = settings.getStoredSetting("httpserveraddress", "").trim();
			settings.bargeInHeader = settings.getStoredSetting("bargeinheader", settings.bargeInHeader).trim();
			settings.wpNotificationPrefix = settings.getStoredSetting("wpnotificationprefix", settings.wpNotificationPrefix).trim();
			settings.continouscallto = settings.getStoredSetting("continouscallto", "").trim();
			PhoneCore.stunServer = settings.getStoredSetting("stunserver", "").trim(); 
			PhoneCore.stunServer2 = settings.getStoredSetting("stunserver2", "").trim();
			PhoneCore.remoteHttpPort = PhoneCore.parseInt(settings.getStoredSetting("remotehttpport", "").toLowerCase().trim(),PhoneCore.remoteHttpPort);
			PhoneCore.remoteTunnelTlsPort = PhoneCore.parseInt(settings.getStoredSetting("remotetunneltlsport", "").toLowerCase().trim(),PhoneCore.remoteTunnelTlsPort);

			settings.udpTos = PhoneCore.parseInt(settings.getStoredSetting("udptos", "").toLowerCase().trim(),settings.udpTos);

			settings.doAecFastManual = PhoneCore.parseInt(settings.getStoredSetting("doaec_fast_manual", "").toLowerCase().trim(),settings.doAecFastManual);

			settings.sendReinviteOnNoAudio = PhoneCore.parseInt(settings.getStoredSetting("sendreinviteonnoaudio", "").toLowerCase().trim(),settings.sendReinviteOnNoAudio);
			settings.stunIsNotOkCount = PhoneCore.parseInt(settings.getStoredSetting("stunisnotokcount", "").toLowerCase().trim(),settings.stunIsNotOkCount);
			settings.stunIsNotOkCount2 = PhoneCore.parseInt(settings.getStoredSetting("stunisnotokcount2", "").toLowerCase().trim(),settings.stunIsNotOkCount2);
			settings.vibrate = PhoneCore.parseInt(settings.getStoredSetting("vibrate", "").toLowerCase().trim(),settings.vibrate);
			settings.allCallCount = PhoneCore.parseInt(settings.getStoredSetting("allcallcount", "").toLowerCase().trim(),settings.allCallCount);
			settings.allSuccCallCount = PhoneCore.parseInt(settings.getStoredSetting("allsucccallcount", "").toLowerCase().trim(),settings.allSuccCallCount);
			settings.lastCodecUsed = PhoneCore.parseInt(settings.getStoredSetting("lastcodecused", "").toLowerCase().trim(),settings.lastCodecUsed);

			settings.audioDeviceHash = PhoneCore.parseInt(settings.getStoredSetting("audiodevicehash", "").toLowerCase().trim(),settings.audioDeviceHash);
			settings.audioDeviceHash2 = PhoneCore.parseInt(settings.getStoredSetting("audiodevicehash2", "").toLowerCase().trim(),settings.audioDeviceHash2);

			settings.statJitterStart = PhoneCore.parseInt(settings.getStoredSetting("stat_jitter_start", "").toLowerCase().trim(),settings.statJitterStart);
			settings.statJitterAll = PhoneCore.parseInt(settings.getStoredSetting("stat_jitter_all", "").toLowerCase().trim(),settings.statJitterAll);

			settings.exitMethod = PhoneCore.parseInt(settings.getStoredSetting("exitmethod", "").toLowerCase().trim(),settings.exitMethod);
			PhoneCore.fastExit = PhoneCore.parseInt(settings.getStoredSetting("fastexit", "").toLowerCase().trim(),PhoneCore.fastExit);
			settings.exitUrl = settings.getStoredSetting("exiturl", settings.exitUrl).trim();
			PhoneCore.knownDomain = settings.getStoredSetting("knowndomain", PhoneCore.knownDomain).trim();
			PhoneCore.knownIp = settings.getStoredSetting("knownip", PhoneCore.knownIp).trim();

			settings.skipAudioDevFail = PhoneCore.parseInt(settings.getStoredSetting("skipaudiodevfail", "").toLowerCase().trim(),settings.skipAudioDevFail);
			settings.remoteTcpTunnelingRPort = PhoneCore.parseInt(settings.getStoredSetting("remotetcptunnelingrport", "").toLowerCase().trim(),settings.remoteTcpTunnelingRPort);

			// Video configuration runs only when video is enabled and settings.isVideoAllowed()
			// agrees.
			if (PhoneCore.videoEnabled && settings.isVideoAllowed()){
				PhoneCore.videoOn = PhoneCore.parseBool(settings.getStoredSetting("has_video", "").toLowerCase().trim(),PhoneCore.videoOn);
				// Both video and cfgvideo default to -1, meaning not set.
				PhoneCore.videoSetting = PhoneCore.parseInt(settings.getStoredSetting("video", "").toLowerCase().trim(),-1);
				int cfgvideo = PhoneCore.parseInt(settings.getStoredSetting("cfgvideo", "").toLowerCase().trim(),-1);

				// A legacy video value maps to a cfgvideo code when cfgvideo itself is not set: 0
				// or less gives 2, 1 gives 6, and anything above 1 gives 8, so video=3 yields 8.
				if (cfgvideo<0 && PhoneCore.videoSetting>=0){
					if (PhoneCore.videoSetting <=0)
						cfgvideo = 2;
					else if (PhoneCore.videoSetting ==1)
						cfgvideo = 6;
					else
						cfgvideo = 8;
				}

				if (cfgvideo>=0){
					PhoneCore.videoConfig = cfgvideo;

					// Baseline video values are set before the switch for every code; codes 8 and
					// 10 then raise them.
					settings.videoSendSdp = 1;
					settings.videoAutoAccept = 6;
					settings.videoAutoSend = 1;
					settings.videoAutoSendOnRec = 5;

					// First pass: 2 disables video entirely, 4 turns it off, 6 turns it on, 8 and
					// 10 turn it on with auto start, and any other code, 7 included, turns it off
					// here.
					switch(cfgvideo){
						case 2: 
							PhoneCore.videoEnabled=false;
							PhoneCore.videoOn = false;				
							break;
						case 4:
							PhoneCore.videoOn = false;
							break;
						case 6: 
							PhoneCore.videoOn = true;
							break;
						case 8: 
							PhoneCore.videoOn = true;
							settings.videoSendSdp = 1;
							settings.videoAutoAccept = 10;
							settings.videoAutoSend = 2;
							settings.videoAutoSendOnRec = 10;
							settings.videoActive = false;
							settings.videoConfigTime = PhoneCore.nowMillis();
							settings.videoLastChange = 0L;
							settings.videoAutoStart = true;
							break;
						case 10: 
							PhoneCore.videoOn = true;
							settings.videoSendSdp = 2;
							settings.videoAutoAccept = 15;
							settings.videoAutoSend = 2;
							settings.videoAutoSendOnRec = 15;
							settings.videoActive = false;
							settings.videoConfigTime = PhoneCore.nowMillis();
							settings.videoLastChange = 0L;
							settings.videoAutoStart = true;
							break;
						default:
							PhoneCore.videoOn = false;
							break;
					}
				}

				// Per-key video settings are read when video is on or cfgvideo is above 2, so
				// codes 4 and 7 still load them even though video is off at this point.
				if (PhoneCore.videoOn || cfgvideo>2){
					settings.videoTestMode = PhoneCore.parseInt(settings.getStoredSetting("video_testmode", "").toLowerCase().trim(),settings.videoTestMode); 

					settings.videoSendSdp = PhoneCore.parseInt(settings.getStoredSetting("video_sendsdp", "").toLowerCase().trim(),settings.videoSendSdp);
					settings.videoAutoAccept = PhoneCore.parseInt(settings.getStoredSetting("video_autoaccept", "").toLowerCase().trim(),settings.videoAutoAccept); 
					settings.videoAutoSendOnRec = PhoneCore.parseInt(settings.getStoredSetting("video_autosendonrec", "").toLowerCase().trim(),settings.videoAutoSendOnRec); 
					settings.videoAutoSend = PhoneCore.parseInt(settings.getStoredSetting("video_autosend", "").toLowerCase().trim(),settings.videoAutoSend); 

					settings.videoRecorderLaunchMode = PhoneCore.parseInt(settings.getStoredSetting("video_recorderlaunchmode", "").toLowerCase().trim(),settings.videoRecorderLaunchMode); 
					settings.videoPlayerLaunchMode = PhoneCore.parseInt(settings.getStoredSetting("video_playerlaunchmode", "").toLowerCase().trim(),settings.videoPlayerLaunchMode); 

					settings.videoDownloadMode = PhoneCore.parseInt(settings.getStoredSetting("video_downloadmode", "").toLowerCase().trim(),settings.videoDownloadMode);
					settings.h264Payload = PhoneCore.parseInt(settings.getStoredSetting("video_h264payload", "").toLowerCase().trim(),settings.h264Payload);
					settings.h263Payload = PhoneCore.parseInt(settings.getStoredSetting("video_h263payload", "").toLowerCase().trim(),settings.h263Payload);
					settings.mpeg4Payload = PhoneCore.parseInt(settings.getStoredSetting("video_mpeg4payload", "").toLowerCase().trim(),settings.mpeg4Payload);
					// Receive payloads are copied from the send payloads just read.
					settings.h264RecvPayload = settings.h264Payload;
					settings.h263RecvPayload = settings.h263Payload;
					settings.mpeg4RecvPayload = settings.mpeg4Payload;
					settings.videoProfile = PhoneCore.parseInt(settings.getStoredSetting("video_profile", "").toLowerCase().trim(),settings.videoProfile);
					settings.videoExitMethod = PhoneCore.parseInt(settings.getStoredSetting("video_exitmethod", "").toLowerCase().trim(),settings.videoExitMethod); 
					settings.videoExitUrl = settings.getStoredSetting("video_exiturl", settings.videoExitUrl).trim(); 

					settings.videoMuxer = settings.getStoredSetting("video_muxer", settings.videoMuxer);
					settings.videoMlibDirPlay = settings.getStoredSetting("video_mlibdirplay", settings.videoMlibDirPlay);
					settings.videoMlibDirRec = settings.getStoredSetting("video_mlibdirrec", settings.videoMlibDirRec);
					settings.videoSdpFilePath = settings.getStoredSetting("video_sdpfilepath", settings.videoSdpFilePath);
					settings.videoSdpFileName = settings.getStoredSetting("video_sdpfilename", settings.videoSdpFileName);
					settings.videoVenc = settings.getStoredSetting("video_venc", settings.videoVenc);
					settings.videoCaching = PhoneCore.parseInt(settings.getStoredSetting("video_caching", "").toLowerCase().trim(),settings.videoCaching);
					settings.videoFps = PhoneCore.parseInt(settings.getStoredSetting("video_fps", "").toLowerCase().trim(),settings.videoFps);
					settings.videoLevel = PhoneCore.parseInt(settings.getStoredSetting("video_level", "").toLowerCase().trim(),settings.videoLevel);

					settings.videoVWidth = PhoneCore.parseInt(settings.getStoredSetting("video_vwidth", "").toLowerCase().trim(),settings.videoVWidth);
					settings.videoVHeight = PhoneCore.parseInt(settings.getStoredSetting("video_vheight", "").toLowerCase().trim(),settings.videoVHeight);
					settings.videoFWidth = PhoneCore.parseInt(settings.getStoredSetting("video_fwidth", "").toLowerCase().trim(),settings.videoFWidth);
					settings.videoFHeight = PhoneCore.parseInt(settings.getStoredSetting("video_fheight", "").toLowerCase().trim(),settings.videoFHeight);
					settings.videoBitrate = PhoneCore.parseInt(settings.getStoredSetting("video_bitrate", "").toLowerCase().trim(),settings.videoBitrate);

					settings.videoPayloadRewrite = PhoneCore.parseInt(settings.getStoredSetting("video_payloadrewrite", "").toLowerCase().trim(),settings.videoPayloadRewrite);
					settings.videoPayloadRewriteRtp = PhoneCore.parseInt(settings.getStoredSetting("video_payloadrewrite_rtp", "").toLowerCase().trim(),settings.videoPayloadRewriteRtp);
					settings.videoSeparateJvm = PhoneCore.parseInt(settings.getStoredSetting("video_separatejvm", "").toLowerCase().trim(),settings.videoSeparateJvm);

					settings.videoLiveCache = PhoneCore.parseInt(settings.getStoredSetting("video_livecache", "").toLowerCase().trim(),settings.videoLiveCache);
					settings.videoNetworkCache = PhoneCore.parseInt(settings.getStoredSetting("video_networkcache", "").toLowerCase().trim(),settings.videoNetworkCache);
					settings.videoNeedLocalPlayback = PhoneCore.parseInt(settings.getStoredSetting("video_needlocalplayback", "").toLowerCase().trim(),settings.videoNeedLocalPlayback);
					settings.videoSeparateLocalPlayback = PhoneCore.parseInt(settings.getStoredSetting("video_separatelocalplayback", "").toLowerCase().trim(),settings.videoSeparateLocalPlayback);
					settings.mvideoLaunchType = PhoneCore.parseInt(settings.getStoredSetting("mvidelaunch_type", "").toLowerCase().trim(),settings.mvideoLaunchType);

					settings.videoPort = PhoneCore.parseInt(settings.getStoredSetting("video_port", "").toLowerCase().trim(),settings.videoPort);
					settings.videoPlayerPort = PhoneCore.parseInt(settings.getStoredSetting("video_player_port", "").toLowerCase().trim(),settings.videoPlayerPort);
					settings.videoRecPort = PhoneCore.parseInt(settings.getStoredSetting("video_rec_port", "").toLowerCase().trim(),settings.videoRecPort);
					settings.videoScreenPort = PhoneCore.parseInt(settings.getStoredSetting("video_screen_port", "").toLowerCase().trim(),settings.videoScreenPort);

					settings.videoCodecUse = PhoneCore.parseInt(settings.getStoredSetting("video_codec_use", "").toLowerCase().trim(),settings.videoCodecUse);

					settings.profileLevelId = settings.getStoredSetting("profilelevelid", settings.profileLevelId);
					settings.spropParameterSets = settings.getStoredSetting("sprop", settings.spropParameterSets);
					settings.spropParameterSets2 = settings.getStoredSetting("sprop", settings.spropParameterSets2);

					// A positive frame rate or video level replaces both sprop values with "d".
					if (settings.videoFps>0){
						settings.spropParameterSets="d";
						settings.spropParameterSets2="d";
					}

					if (settings.videoLevel>0){
						settings.spropParameterSets="d";
						settings.spropParameterSets2="d";
					}

					settings.videoRecordParams = settings.getStoredSetting("video_recordparams", settings.videoRecordParams);
					settings.videoCodecParams = settings.getStoredSetting("video_codecparams", settings.videoCodecParams);
					settings.videoCodec = settings.getStoredSetting("video_codec", settings.videoCodec);
					settings.videoIp = settings.getStoredSetting("video_ip", settings.videoIp);
					settings.videoPlayerIp = settings.getStoredSetting("video_player_ip", settings.videoPlayerIp);
					settings.videoRecIp = settings.getStoredSetting("video_rec_ip", settings.videoRecIp);
					settings.videoScreenIp = settings.getStoredSetting("video_screen_ip", settings.videoScreenIp);
					settings.videoHtmlPageName = settings.getStoredSetting("video_htmlpagename", settings.videoHtmlPageName);
					settings.videoHtmlPageNameRec = settings.getStoredSetting("video_htmlpagenamerec", settings.videoHtmlPageNameRec);
					settings.videoHtmlPageMode = settings.getStoredSetting("video_htmlpagemode", settings.videoHtmlPageMode);
					settings.videoWebcamName = settings.getStoredSetting("video_webcamname", settings.videoWebcamName);
					// The webcam name is URL-encoded as UTF-8, so "My Cam" becomes "My+Cam".
					if (settings.videoWebcamName.length()>0)
						settings.videoWebcamName = URLEncoder.encode(settings.videoWebcamName, "UTF-8");
					settings.videoMrl = settings.getStoredSetting("video_mrl", settings.videoMrl);
					settings.videoParam1 = settings.getStoredSetting("video_param1", settings.videoParam1);
					settings.videoParam2 = settings.getSetting("video_param2", settings.videoParam2);
					settings.videoParam3 = settings.getSetting("video_param3", settings.videoParam3);
					settings.videoParam4 = settings.getSetting("video_param4", settings.videoParam4);
					settings.videoParam5 = settings.getSetting("video_param5", settings.videoParam5);
					settings.videoParam6 = settings.getSetting("video_param6", settings.videoParam6);
					settings.videoParam7 = settings.getSetting("video_param7", settings.videoParam7);
					settings.videoParam8 = settings.getSetting("video_param8", settings.videoParam8);
					settings.videoParam9 = settings.getSetting("video_param9", settings.videoParam9);
					settings.videoAddParam1 = settings.getSetting("video_addparam1", settings.videoAddParam1);
					settings.videoAddParam2 = settings.getSetting("video_addparam2", settings.videoAddParam2);
					settings.videoAddParam3 = settings.getSetting("video_addparam3", settings.videoAddParam3);
					settings.videoPlayerMrl = settings.getSetting("video_player_mrl", settings.videoPlayerMrl);
					settings.videoPlayerParam1 = settings.getSetting("video_player_param1", settings.videoPlayerParam1);
					settings.videoPlayerParam2 = settings.getSetting("video_player_param2", settings.videoPlayerParam2);
					settings.videoPlayerParam3 = settings.getSetting("video_player_param3", settings.videoPlayerParam3);
					settings.videoPlayerParam4 = settings.getSetting("video_player_param4", settings.videoPlayerParam4);
					settings.videoPlayerParam5 = settings.getSetting("video_player_param5", settings.videoPlayerParam5);
					settings.videoPlayerParam6 = settings.getSetting("video_player_param6", settings.videoPlayerParam6);
					settings.videoPlayerParam7 = settings.getSetting("video_player_param7", settings.videoPlayerParam7);
					settings.videoPlayerParam8 = settings.getSetting("video_player_param8", settings.videoPlayerParam8);
					settings.videoPlayerParam9 = settings.getSetting("video_player_param9", settings.videoPlayerParam9);
					settings.videoPlayerAddParam1 = settings.getSetting("video_player_addparam1", settings.videoPlayerAddParam1);
					settings.videoPlayerAddParam2 = settings.getSetting("video_player_addparam2", settings.videoPlayerAddParam2);
					settings.videoPlayerAddParam3 = settings.getSetting("video_player_addparam3", settings.videoPlayerAddParam3);
					settings.videoRecMrl = settings.getSetting("video_rec_mrl", settings.videoRecMrl);
					settings.videoRecParam1 = settings.getSetting("video_rec_param1", settings.videoRecParam1);
					settings.videoRecParam2 = settings.getSetting("video_rec_param2", settings.videoRecParam2);
					settings.videoRecParam3 = settings.getSetting("video_rec_param3", settings.videoRecParam3);
					settings.videoRecParam4 = settings.getSetting("video_rec_param4", settings.videoRecParam4);
					settings.videoRecParam5 = settings.getSetting("video_rec_param5", settings.videoRecParam5);
					settings.videoRecParam6 = settings.getSetting("video_rec_param6", settings.videoRecParam6);
					settings.videoRecParam7 = settings.getSetting("video_rec_param7", settings.videoRecParam7);
					settings.videoRecParam8 = settings.getSetting("video_rec_param8", settings.videoRecParam8);
					settings.videoRecParam9 = settings.getSetting("video_rec_param9", settings.videoRecParam9);
					settings.videoRecAddParam1 = settings.getSetting("video_rec_addparam1", settings.videoRecAddParam1);
					settings.videoRecAddParam2 = settings.getSetting("video_rec_addparam2", settings.videoRecAddParam2);
					settings.videoRecAddParam3 = settings.getSetting("video_rec_addparam3", settings.videoRecAddParam3);
					settings.videoScreenMrl = settings.getSetting("video_screen_mrl", settings.videoScreenMrl);
					settings.videoScreenParam1 = settings.getSetting("video_screen_param1", settings.videoScreenParam1);
					settings.videoScreenParam2 = settings.getSetting("video_screen_param2", settings.videoScreenParam2);
					settings.videoScreenParam3 = settings.getSetting("video_screen_param3", settings.videoScreenParam3);
					settings.videoScreenParam4 = settings.getSetting("video_screen_param4", settings.videoScreenParam4);
					settings.videoScreenParam5 = settings.getSetting("video_screen_param5", settings.videoScreenParam5);
					settings.videoScreenParam6 = settings.getSetting("video_screen_param6", settings.videoScreenParam6);
					settings.videoScreenParam7 = settings.getSetting("video_screen_param7", settings.videoScreenParam7);
					settings.videoScreenParam8 = settings.getSetting("video_screen_param8", settings.videoScreenParam8);
					settings.videoScreenParam9 = settings.getSetting("video_screen_param9", settings.videoScreenParam9);
					settings.videoScreenAddParam1 = settings.getSetting("video_screen_addparam1", settings.videoScreenAddParam1);
					settings.videoScreenAddParam2 = settings.getSetting("video_screen_addparam2", settings.videoScreenAddParam2);
					settings.videoScreenAddParam3 = settings.getSetting("video_screen_addparam3", settings.videoScreenAddParam3);

					// Second pass: code 7 now turns video on and only raises values below fixed
					// minimums, while code 10 fixes auto-accept and send-on-record at 15; codes 8
					// and others fall to the default and keep the per-key values.
					if (cfgvideo>=0){
						//apply the video configuration again after the individual settings
						switch(cfgvideo){
							case 2:
								PhoneCore.videoEnabled=false;
								PhoneCore.videoOn = false;				
								break;
							case 4: 
								PhoneCore.videoOn = false;
								break;
							case 6: 
								PhoneCore.videoOn = true;
								break;
							// With code 7 a video_autoaccept of 1 is raised to 5, while 8 is kept.
							case 7:
								PhoneCore.videoOn = true;
								if (settings.videoSendSdp<=0)
									settings.videoSendSdp = 1;
								if (settings.videoAutoAccept<3)
									settings.videoAutoAccept = 5;
								if (settings.videoAutoSend<2)
									settings.videoAutoSend = 2;
								if (settings.videoAutoSendOnRec<10)
									settings.videoAutoSendOnRec = 10;
								settings.videoActive = false;
								settings.videoConfigTime = PhoneCore.nowMillis();
								settings.videoLastChange = 0L;
								settings.videoAutoStart = true;
								break;
							case 10:
								PhoneCore.videoOn = true;
								if (settings.videoSendSdp<2)
									settings.videoSendSdp = 2;
								settings.videoAutoAccept = 15;
								if (settings.videoAutoSend<2)
									settings.videoAutoSend = 2;
								settings.videoAutoSendOnRec = 15;
								settings.videoActive = false;
								settings.videoConfigTime = PhoneCore.nowMillis();
								settings.videoLastChange = 0L;
								settings.videoAutoStart = true;
								break;
							default:
								break;
						}
					}
				}
			}
		}
		catch(Throwable ex)
		{
		}
		
		// Final video gates run in their own try, after all video values are loaded.
		try
		{
			// Video ends off when disabled, when licenseLevel is below 40, or when
			// PhoneCore.checkLicense() fails.
			if (!PhoneCore.videoEnabled)
				PhoneCore.videoOn=false;
			if (settings.licenseLevel<40)
				PhoneCore.videoOn=false;
			if (!PhoneCore.checkLicense())
				PhoneCore.videoOn=false;
			// With video on, SDP sending is at least 1, and when both auto-accept and auto-send
			// are 0 or less they become 5 and 1.
			if (PhoneCore.videoOn) {
				if (settings.videoSendSdp<=0) settings.videoSendSdp=1;
				if (settings.videoAutoAccept<=0 && settings.videoAutoSend<=0){
					settings.videoAutoAccept=5;
					settings.videoAutoSend=1;
				}
			}
		}
		catch(Throwable ex)
		{
		}

	}

	/**
	 * Ranks every audio codec on a small level scale and derives echo, noise, gain and
	 * loss-concealment settings. Unless the codec list is automatic and use_ keys already set
	 * codecs, all levels are reset and refilled from one of three tables chosen by network quality
	 * and then by CPU score, after which an explicit codec list raises listed codecs to 2 or 3 and
	 * drops the rest to 1. License level, load failures and earlier high encode load then lower
	 * levels, at least one codec is kept at 2 or more, and preferred user settings are applied
	 * last.
	 */
	final void configureCodecs(){

		//true when no explicit codec list is configured
		boolean autoCodec = false;

		try
		{
			// Network quality is read once and this snapshot drives both the table choice and the
			// G.729 check further down.
			int netQuality = settings.getNetQuality();
			// The codec list is wrapped in commas so single ids match exactly: "8,1" becomes
			// ",8,1," and matches ",8," but an id 18 would not.
			String codecstring = "," + settings.readCodec("codec") + ",";

			settings.subsHighCpuUsage2 = PhoneCore.parseInt(settings.getSetting("subshighcpuusage2", ""), settings.subsHighCpuUsage2);
			settings.subsHighRecorderCpuUsage = PhoneCore.parseInt(settings.getSetting("subshighrecordercpuusage", ""), settings.subsHighRecorderCpuUsage);
			
			// Codecs are refreshed whenever subsHighCpuUsage2 is non-zero.
			if (settings.subsHighCpuUsage2 != 0) 
				settings.refreshCodecs();

			// usemore_options turns true as soon as one use_ style codec key is non-empty; later
			// checks are skipped once it is true.
			boolean usemore_options = false;
			if (settings.readCodec("usegsm").length() > 0) usemore_options = true;

			if (!usemore_options && settings.readCodec("use_gsm").length() > 0) usemore_options = true;
			if (!usemore_options && settings.readCodec("useilbc").length() > 0) usemore_options = true;
			if (!usemore_options && settings.readCodec("use_ilbc").length() > 0) usemore_options = true;
			if (!usemore_options && settings.readCodec("usespeex").length() > 0) usemore_options = true;
			if (!usemore_options && settings.readCodec("use_speex").length() > 0) usemore_options = true;
			if (!usemore_options && settings.readCodec("usespeexwb").length() > 0) usemore_options = true;
			if (!usemore_options && settings.readCodec("use_speexwb").length() > 0) usemore_options = true;
			if (!usemore_options && settings.readCodec("usespeexuwb").length() > 0) usemore_options = true;
			if (!usemore_options && settings.readCodec("use_speexuwb").length() > 0) usemore_options = true;
			if (!usemore_options && settings.readCodec("useopus").length() > 0) usemore_options = true;
			if (!usemore_options && settings.readCodec("use_opus").length() > 0) usemore_options = true;
			if (!usemore_options && settings.readCodec("useopuswb").length() > 0) usemore_options = true;
			if (!usemore_options && settings.readCodec("use_opuswb").length() > 0) usemore_options = true;
			if (!usemore_options && settings.readCodec("useopusuwb").length() > 0) usemore_options = true;
			if (!usemore_options && settings.readCodec("use_opusuwb").length() > 0) usemore_options = true;
			if (!usemore_options && settings.readCodec("useopusswb").length() > 0) usemore_options = true;
			if (!usemore_options && settings.readCodec("use_opusswb").length() > 0) usemore_options = true;

			// An explicit list needs text between the commas and no -1 token; an empty codec
			// setting gives ",," of length 2 and counts as automatic.
			if (codecstring.length() >= 3 && codecstring.indexOf(",-1,")<0){
				// alwaysAllowLowCodec value 1 becomes 0 with an explicit list and 2 with automatic
				// selection.
				if (PhoneCore.alwaysAllowLowCodec==1){
					PhoneCore.alwaysAllowLowCodec = 0;
				}
				autoCodec = false;
			}else{	
				autoCodec = true;
				if (PhoneCore.alwaysAllowLowCodec==1){
					PhoneCore.alwaysAllowLowCodec = 2;
				}
			}

			// Automatic selection with use_ keys present skips the tables entirely, so the
			// per-codec values parsed in initConfig stand.
			if (usemore_options && autoCodec){
				sipAccount.log(5,"EVENT, codec already set with use_xxx parameters");
			}else{		
				if (usemore_options){
					sipAccount.log(5,"EVENT, (warn) codec already set with use_xxx parameters but also with the codec parameter");
				}

				sipAccount.log(5,"EVENT, selected codecstr is "+codecstring);

				// A fixed alias in currentServer is replaced by a fixed host, and a fixed domain
				// in currentServer applies the same wsPtrtState and licenseLevel changes as
				// resolveServerAddress.
				if (sipAccount.currentServer.length()>0 && sipAccount.currentServer.equalsIgnoreCase("mizu"))
					sipAccount.currentServer = "voip.provider.example";
				if (sipAccount.currentServer.indexOf("provider.example")>=0){
					if (PhoneCore.wsPtrtState<3)
						PhoneCore.wsPtrtState = 7;
					PhoneCore.wsPtrtLevel = 2;
					if (settings.licenseLevel<40)
						settings.licenseLevel = 40;
				}else if (PhoneCore.wsPtrtState==7 && PhoneCore.wsPtrtDefault>=0){
					PhoneCore.wsPtrtState=PhoneCore.wsPtrtDefault;
				}

				// All levels are zeroed before a table fills them; Opus super-wideband is not set
				// by any table and stays 0 unless listed explicitly.
				settings.codecGsm = 0;
				settings.codecG729 = 0;
				settings.codecPcmu = 0;
				settings.codecPcma = 0;
				settings.codecIlbc = 0;
				settings.codecSpeex = 0;
				settings.codecSpeexWb = 0;
				settings.codecSpeexUwb = 0;
				settings.finalSpeex = 0;
				settings.finalSpeexWb = 0;
				settings.finalSpeexUwb = 0;
				settings.codecOpus = 0;
				settings.codecOpusWb = 0;
				settings.codecOpusUwb = 0;
				settings.codecOpusSwb = 0;
				settings.finalOpus = 0;
				settings.finalOpusWb = 0;
				settings.finalOpusUwb = 0;
				settings.finalOpusSwb = 0;

				// On x86 or i686 architectures canLoadGsm becomes 1, which makes the final block
				// set codecGsm to 0.
				if (SipApi.getSystemProperty("os.arch").indexOf("x86")>=0 || SipApi.getSystemProperty("os.arch").indexOf("i686")>=0){
					settings.canLoadGsm = 1;
				}

				// Good network (quality above 1): PCMU is favoured over PCMA, and wideband codecs
				// are enabled at the higher CPU scores.
				if (netQuality > 1){

					// CPU above 4000: wideband Speex and Opus at level 3, Opus 2, G.729 and PCMU
					// 3.
					if (settings.cpuScore()>4000) {
						settings.codecSpeexWb = 3;
						settings.finalSpeexWb = 3;
						settings.codecSpeexUwb = 1;
						settings.finalSpeexUwb = 1;
						settings.codecSpeex = 1;
						settings.finalSpeex = 1;
						settings.codecOpusWb = 3;
						settings.finalOpusWb = 3;
						settings.codecOpusUwb = 1;
						settings.finalOpusUwb = 1;
						settings.codecOpus = 2;
						settings.finalOpus = 2;
						settings.codecIlbc = 2;
						settings.codecG729 = 3;
						settings.codecPcmu = 3;
						settings.codecPcma = 2;
						settings.codecGsm = 2;
						sipAccount.log(5,"EVENT, auto codec selection 51x");

					}else if (settings.cpuScore()>1900) {
						// CPU above 1900: as above but wideband Opus drops to 1.
						settings.codecSpeexWb = 3;
						settings.finalSpeexWb = 3;
						settings.codecSpeexUwb = 1;
						settings.finalSpeexUwb = 1;
						settings.codecSpeex = 1;
						settings.finalSpeex = 1;
						settings.codecOpusWb = 1;
						settings.finalOpusWb = 1;
						settings.codecOpusUwb = 1;
						settings.finalOpusUwb = 1;
						settings.codecOpus = 2;
						settings.finalOpus = 2;
						settings.codecIlbc = 2;
						settings.codecG729 = 3;
						settings.codecPcmu = 3;
						settings.codecPcma = 2;
						settings.codecGsm = 2;
						sipAccount.log(5,"EVENT, auto codec selection 51a");

					}else if (settings.cpuScore()>1400) {
						// CPU above 1400: narrowband Opus drops to 1 as well.
						settings.codecSpeexWb = 3;
						settings.finalSpeexWb = 3;
						settings.codecSpeexUwb = 1;
						settings.finalSpeexUwb = 1;
						settings.codecSpeex = 1;
						settings.finalSpeex = 1;
						settings.codecOpusWb = 1;
						settings.finalOpusWb = 1;
						settings.codecOpusUwb = 1;
						settings.finalOpusUwb = 1;
						settings.codecOpus = 1;
						settings.finalOpus = 1;
						settings.codecIlbc = 2;
						settings.codecG729 = 3;
						settings.codecPcmu = 3;
						settings.codecPcma = 2;
						settings.codecGsm = 2;
						sipAccount.log(5,"EVENT, auto codec selection 51b");

					}else if (settings.cpuScore()>1160) {
						// CPU above 1160: wideband Speex and GSM drop to 1; the narrowband codecs
						// keep their levels.
						settings.codecSpeexWb = 1;
						settings.finalSpeexWb = 1;
						settings.codecSpeexUwb = 1;
						settings.finalSpeexUwb = 1;
						settings.codecSpeex = 1;
						settings.finalSpeex = 1;
						settings.codecOpusWb = 1;
						settings.finalOpusWb = 1;
						settings.codecOpusUwb = 1;
						settings.finalOpusUwb = 1;
						settings.codecOpus = 1;
						settings.finalOpus = 1;
						settings.codecIlbc = 2;
						settings.codecG729 = 3;
						settings.codecPcmu = 3;
						settings.codecPcma = 2;
						settings.codecGsm = 1;
						sipAccount.log(5,"EVENT, auto codec selection 101");

					}else if (settings.cpuScore()>1000) {
						// CPU above 1000: ultra-wideband Opus off, iLBC 1, G.729 and PCMU 2, PCMA
						// 1, GSM 2.
						settings.codecSpeexWb = 1;
						settings.finalSpeexWb = 1;
						settings.codecSpeexUwb = 1;
						settings.finalSpeexUwb = 1;
						settings.codecSpeex = 1;
						settings.finalSpeex = 1;
						settings.codecOpusWb = 1;
						settings.finalOpusWb = 1;
						settings.codecOpusUwb = 0;
						settings.finalOpusUwb = 0;
						settings.codecOpus = 1;
						settings.finalOpus = 1;
						settings.codecIlbc = 1;
						settings.codecG729 = 2;
						settings.codecPcmu = 2;
						settings.codecPcma = 1;
						settings.codecGsm = 2;
						sipAccount.log(5,"EVENT, auto codec selection 52");

					}else if (settings.cpuScore()>700) {
						// CPU above 700: wideband Opus also off, PCMU back to 3 and GSM 3.
						settings.codecSpeexWb = 1;
						settings.finalSpeexWb = 1;
						settings.codecSpeexUwb = 1;
						settings.finalSpeexUwb = 1;
						settings.codecSpeex = 1;
						settings.finalSpeex = 1;
						settings.codecOpusWb = 0;
						settings.finalOpusWb = 0;
						settings.codecOpusUwb = 0;
						settings.finalOpusUwb = 0;
						settings.codecOpus = 1;
						settings.finalOpus = 1;
						settings.codecIlbc = 1;
						settings.codecG729 = 2;
						settings.codecPcmu = 3;
						settings.codecPcma = 2;
						settings.codecGsm = 3;
						sipAccount.log(5,"EVENT, auto codec selection 53");

					}else if (settings.cpuScore()>470) {
						// CPU above 470: ultra-wideband Speex off, G.729 1, and frames per packet
						// raised to 2 when codecFrameCount is 0.
						settings.codecSpeexWb = 1;
						settings.finalSpeexWb = 1;
						settings.codecSpeexUwb = 0;
						settings.finalSpeexUwb = 0;
						settings.codecSpeex = 1;
						settings.finalSpeex = 1;
						settings.codecOpusWb = 0;
						settings.finalOpusWb = 0;
						settings.codecOpusUwb = 0;
						settings.finalOpusUwb = 0;
						settings.codecOpus = 1;
						settings.finalOpus = 1;
						settings.codecIlbc = 1;
						settings.codecG729 = 1;
						settings.codecPcmu = 3;
						settings.codecPcma = 2;
						settings.codecGsm = 3;
						if (settings.codecFrameCount==0)
							settings.incCodecFrameCount = 2;
						sipAccount.log(5,"EVENT, auto codec selection 102");

					} else{
						// Lowest CPU: narrowband Opus off too, GSM 2, frames per packet 2.
						settings.codecSpeexWb = 1;
						settings.finalSpeexWb = 1;
						settings.codecSpeexUwb = 0;
						settings.finalSpeexUwb = 0;
						settings.codecSpeex = 1;
						settings.finalSpeex = 1;
						settings.codecOpusWb = 0;
						settings.finalOpusWb = 0;
						settings.codecOpusUwb = 0;
						settings.finalOpusUwb = 0;
						settings.codecOpus = 0;
						settings.finalOpus = 0;
						settings.codecIlbc = 1;
						settings.codecG729 = 1;
						settings.codecPcmu = 3;
						settings.codecPcma = 2;
						settings.codecGsm = 2;
						if (settings.codecFrameCount==0)
							settings.incCodecFrameCount = 2;
						sipAccount.log(5,"EVENT, auto codec selection 54");
					}
				}else if (netQuality <= 0){

					// Poor network (quality 0 or less): PCMU and PCMA drop to 1 and Speex and Opus
					// rise, with frames per packet set to 3 when codecFrameCount is 0.
					if (settings.codecFrameCount==0)
						settings.incCodecFrameCount = 3;
					// CPU above 4000: narrowband Opus 3, wideband Opus 2, Speex 2, G.729 3.
					if (settings.cpuScore()>4000) {
						settings.codecSpeexWb = 1;
						settings.finalSpeexWb = 1;
						settings.codecSpeexUwb = 1;
						settings.finalSpeexUwb = 1;
						settings.codecSpeex = 2;
						settings.finalSpeex = 2;
						settings.codecOpusWb = 2;
						settings.finalOpusWb = 2;
						settings.codecOpusUwb = 1;
						settings.finalOpusUwb = 1;
						settings.codecOpus = 3;
						settings.finalOpus = 3;
						settings.codecIlbc = 2;
						settings.codecG729 = 3;
						settings.codecPcmu = 1;
						settings.codecPcma = 1;
						settings.codecGsm = 2;
						sipAccount.log(5,"EVENT, auto codec selection 521x");

					}else if (settings.cpuScore()>1900) {
						// CPU above 1900: wideband Opus 1, Opus 2.
						settings.codecSpeexWb = 1;
						settings.finalSpeexWb = 1;
						settings.codecSpeexUwb = 1;
						settings.finalSpeexUwb = 1;
						settings.codecSpeex = 2;
						settings.finalSpeex = 2;
						settings.codecOpusWb = 1;
						settings.finalOpusWb = 1;
						settings.codecOpusUwb = 1;
						settings.finalOpusUwb = 1;
						settings.codecOpus = 2;
						settings.finalOpus = 2;
						settings.codecIlbc = 2;
						settings.codecG729 = 3;
						settings.codecPcmu = 1;
						settings.codecPcma = 1;
						settings.codecGsm = 2;
						sipAccount.log(5,"EVENT, auto codec selection 521");

					}else if (settings.cpuScore()>1350) {
						// CPU above 1350: wideband and ultra-wideband Opus off, Opus 1.
						settings.codecSpeexWb = 1;
						settings.finalSpeexWb = 1;
						settings.codecSpeexUwb = 1;
						settings.finalSpeexUwb = 1;
						settings.codecSpeex = 2;
						settings.finalSpeex = 2;
						settings.codecOpusWb = 0;
						settings.finalOpusWb = 0;
						settings.codecOpusUwb = 0;
						settings.finalOpusUwb = 0;
						settings.codecOpus = 1;
						settings.finalOpus = 1;
						settings.codecIlbc = 2;
						settings.codecG729 = 3;
						settings.codecPcmu = 1;
						settings.codecPcma = 1;
						settings.codecGsm = 2;
						sipAccount.log(5,"EVENT, auto codec selection 521");

					}else if (settings.cpuScore()>1160) {
						// CPU above 1160: same as above but GSM 3.
						settings.codecSpeexWb = 1;
						settings.finalSpeexWb = 1;
						settings.codecSpeexUwb = 1;
						settings.finalSpeexUwb = 1;
						settings.codecSpeex = 2;
						settings.finalSpeex = 2;
						settings.codecOpusWb = 0;
						settings.finalOpusWb = 0;
						settings.codecOpusUwb = 0;
						settings.finalOpusUwb = 0;
						settings.codecOpus = 1;
						settings.finalOpus = 1;
						settings.codecIlbc = 2;
						settings.codecG729 = 3;
						settings.codecGsm = 3;
						settings.codecPcmu = 1;
						settings.codecPcma = 1;
						sipAccount.log(5,"EVENT, auto codec selection 621");

					}else if (settings.cpuScore()>1000) {
						// CPU above 1000: ultra-wideband Speex off, iLBC 2 only when wsPtrtLevel
						// is below 2, otherwise 1.
						settings.codecSpeexWb = 1;
						settings.finalSpeexWb = 1;
						settings.codecSpeexUwb = 0;
						settings.finalSpeexUwb = 0;
						settings.codecSpeex = 2;
						settings.finalSpeex = 2;
						settings.codecOpusWb = 0;
						settings.finalOpusWb = 0;
						settings.codecOpusUwb = 0;
						settings.finalOpusUwb = 0;
						settings.codecOpus = 1;
						settings.finalOpus = 1;
						if (PhoneCore.wsPtrtLevel<2)
							settings.codecIlbc = 2;
						else
							settings.codecIlbc = 1;
						settings.codecG729 = 3;
						settings.codecPcmu = 1;
						settings.codecPcma = 1;
						settings.codecGsm = 3;
						sipAccount.log(5,"EVENT, auto codec selection 721");

					}else if (settings.cpuScore()>700) {
						// CPU above 700: Speex 1, iLBC 1, G.729 and PCMU 2, PCMA 1, GSM 3.
						settings.codecSpeexWb = 1;
						settings.finalSpeexWb = 1;
						settings.codecSpeexUwb = 0;
						settings.finalSpeexUwb = 0;
						settings.codecSpeex = 1;
						settings.finalSpeex = 1;
						settings.codecOpusWb = 0;
						settings.finalOpusWb = 0;
						settings.codecOpusUwb = 0;
						settings.finalOpusUwb = 0;
						settings.codecOpus = 1;
						settings.finalOpus = 1;
						settings.codecIlbc = 1;
						settings.codecG729 = 2;
						settings.codecPcmu = 2;
						settings.codecPcma = 1;
						settings.codecGsm = 3;
						sipAccount.log(5,"EVENT, auto codec selection 821");

					}else if (settings.cpuScore()>470) {
						// CPU above 470: wideband Speex and Opus off, G.729 1, frames per packet
						// 4.
						settings.codecSpeexWb = 0;
						settings.finalSpeexWb = 0;
						settings.codecSpeexUwb = 0;
						settings.finalSpeexUwb = 0;
						settings.codecSpeex = 1;
						settings.finalSpeex = 1;
						settings.codecOpusWb = 0;
						settings.finalOpusWb = 0;
						settings.codecOpusUwb = 0;
						settings.finalOpusUwb = 0;
						settings.codecOpus = 0;
						settings.finalOpus = 0;
						settings.codecIlbc = 1;
						settings.codecG729 = 1;
						settings.codecPcmu = 2;
						settings.codecPcma = 1;
						settings.codecGsm = 3;
						if (settings.codecFrameCount==0)
							settings.incCodecFrameCount = 4;
						sipAccount.log(5,"EVENT, auto codec selection 921");

					}else {
						// Lowest CPU: PCMU 3, PCMA 2, GSM 2, frames per packet 4.
						settings.codecSpeexWb = 0;
						settings.finalSpeexWb = 0;
						settings.codecSpeexUwb = 0;
						settings.finalSpeexUwb = 0;
						settings.codecSpeex = 1;
						settings.finalSpeex = 1;
						settings.codecOpusWb = 0;
						settings.finalOpusWb = 0;
						settings.codecOpusUwb = 0;
						settings.finalOpusUwb = 0;
						settings.codecOpus = 0;
						settings.finalOpus = 0;
						settings.codecIlbc = 1;
						settings.codecG729 = 1;
						settings.codecPcmu = 3;
						settings.codecPcma = 2;
						settings.codecGsm = 2;
						if (settings.codecFrameCount==0)
							settings.incCodecFrameCount = 4;
						sipAccount.log(5,"EVENT, auto codec selection 10");
					}
				}else{
					// Middle network (quality exactly 1): frames per packet 2 when codecFrameCount
					// is 0.
					if (settings.codecFrameCount==0)
						settings.incCodecFrameCount = 2;
					// CPU above 4000: wideband Opus 3, wideband Speex 2, PCMU 2, PCMA and GSM 1.
					if (settings.cpuScore()>4000) {
						settings.codecSpeexWb = 2;
						settings.finalSpeexWb = 2;
						settings.codecSpeexUwb = 1;
						settings.finalSpeexUwb = 1;
						settings.codecSpeex = 1;
						settings.finalSpeex = 1;
						settings.codecOpusWb = 3;
						settings.finalOpusWb = 3;
						settings.codecOpusUwb = 1;
						settings.finalOpusUwb = 1;
						settings.codecOpus = 2;
						settings.finalOpus = 2;
						settings.codecIlbc = 2;
						settings.codecG729 = 3;
						settings.codecPcmu = 2;
						settings.codecPcma = 1;
						settings.codecGsm = 1;
						sipAccount.log(5,"EVENT, auto codec selection 101x");

					}else if (settings.cpuScore()>1900) {
						// CPU above 1900: wideband Speex 3, wideband Opus 1.
						settings.codecSpeexWb = 3;
						settings.finalSpeexWb = 3;
						settings.codecSpeexUwb = 1;
						settings.finalSpeexUwb = 1;
						settings.codecSpeex = 1;
						settings.finalSpeex = 1;
						settings.codecOpusWb = 1;
						settings.finalOpusWb = 1;
						settings.codecOpusUwb = 1;
						settings.finalOpusUwb = 1;
						settings.codecOpus = 2;
						settings.finalOpus = 2;
						settings.codecIlbc = 2;
						settings.codecG729 = 3;
						settings.codecPcmu = 2;
						settings.codecPcma = 1;
						settings.codecGsm = 1;
						sipAccount.log(5,"EVENT, auto codec selection 101");

					}else if (settings.cpuScore()>1350) {
						// CPU above 1350: wideband Speex 2, Opus 1.
						settings.codecSpeexWb = 2;
						settings.finalSpeexWb = 2;
						settings.codecSpeexUwb = 1;
						settings.finalSpeexUwb = 1;
						settings.codecSpeex = 1;
						settings.finalSpeex = 1;
						settings.codecOpusWb = 1;
						settings.finalOpusWb = 1;
						settings.codecOpusUwb = 1;
						settings.finalOpusUwb = 1;
						settings.codecOpus = 1;
						settings.finalOpus = 1;
						settings.codecIlbc = 2;
						settings.codecG729 = 3;
						settings.codecPcmu = 2;
						settings.codecPcma = 1;
						settings.codecGsm = 1;
						sipAccount.log(5,"EVENT, auto codec selection 101");

					}else if (settings.cpuScore()>1160) {
						// CPU above 1160: wideband Speex 1, ultra-wideband Speex off, Speex 2.
						settings.codecSpeexWb = 1;
						settings.finalSpeexWb = 1;
						settings.codecSpeexUwb = 0;
						settings.finalSpeexUwb = 0;
						settings.codecSpeex = 2;
						settings.finalSpeex = 2;
						settings.codecOpusWb = 1;
						settings.finalOpusWb = 1;
						settings.codecOpusUwb = 1;
						settings.finalOpusUwb = 1;
						settings.codecOpus = 1;
						settings.finalOpus = 1;
						settings.codecIlbc = 2;
						settings.codecG729 = 3;
						settings.codecPcmu = 2;
						settings.codecPcma = 1;
						settings.codecGsm = 1;
						sipAccount.log(5,"EVENT, auto codec selection 103");

					}else if (settings.cpuScore()>1000) { 
						// CPU above 1000: wideband Speex off, ultra-wideband Opus off, iLBC
						// depends on wsPtrtLevel as in the poor-network table, GSM 2.
						settings.codecSpeexWb = 0;
						settings.finalSpeexWb = 0;
						settings.codecSpeexUwb = 0;
						settings.finalSpeexUwb = 0;
						settings.codecSpeex = 1;
						settings.finalSpeex = 1;
						settings.codecOpusWb = 1;
						settings.finalOpusWb = 1;
						settings.codecOpusUwb = 0;
						settings.finalOpusUwb = 0;
						settings.codecOpus = 1;
						settings.finalOpus = 1;
						if (PhoneCore.wsPtrtLevel<2)
							settings.codecIlbc = 2;
						else
							settings.codecIlbc = 1;
						settings.codecG729 = 3;
						settings.codecPcmu = 2;
						settings.codecPcma = 1;
						settings.codecGsm = 2;
						sipAccount.log(5,"EVENT, auto codec selection 201");

					}else if (settings.cpuScore()>700) {
						// CPU above 700: wideband Speex 1, wideband Opus off, G.729 2.
						settings.codecSpeexWb = 1;
						settings.finalSpeexWb = 1;
						settings.codecSpeexUwb = 0;
						settings.finalSpeexUwb = 0;
						settings.codecSpeex = 1;
						settings.finalSpeex = 1;
						settings.codecOpusWb = 0;
						settings.finalOpusWb = 0;
						settings.codecOpusUwb = 0;
						settings.finalOpusUwb = 0;
						settings.codecOpus = 1;
						settings.finalOpus = 1;
						settings.codecIlbc = 1;
						settings.codecG729 = 2;
						settings.codecPcmu = 2;
						settings.codecPcma = 1;
						settings.codecGsm = 2;
						sipAccount.log(5,"EVENT, auto codec selection 301");

					}else if (settings.cpuScore()>470) {
						// CPU above 470: wideband Speex off, G.729 1, PCMU 3, PCMA 2, frames per
						// packet 3.
						settings.codecSpeexWb = 0;
						settings.finalSpeexWb = 0;
						settings.codecSpeexUwb = 0;
						settings.finalSpeexUwb = 0;
						settings.codecSpeex = 1;
						settings.finalSpeex = 1;
						settings.codecOpusWb = 0;
						settings.finalOpusWb = 0;
						settings.codecOpusUwb = 0;
						settings.finalOpusUwb = 0;
						settings.codecOpus = 1;
						settings.finalOpus = 1;
						settings.codecIlbc = 1;
						settings.codecG729 = 1;
						settings.codecPcmu = 3;
						settings.codecPcma = 2;
						settings.codecGsm = 2;
						if (settings.codecFrameCount==0)
							settings.incCodecFrameCount = 3;
						sipAccount.log(5,"EVENT, auto codec selection 104");

					}else {
						// Lowest CPU: as above with GSM 1.
						settings.codecSpeexWb = 0;
						settings.finalSpeexWb = 0;
						settings.codecSpeexUwb = 0;
						settings.finalSpeexUwb = 0;
						settings.codecSpeex = 1;
						settings.finalSpeex = 1;
						settings.codecOpusWb = 0;
						settings.finalOpusWb = 0;
						settings.codecOpusUwb = 0;
						settings.finalOpusUwb = 0;
						settings.codecOpus = 1;
						settings.finalOpus = 1;
						settings.codecIlbc = 1;
						settings.codecG729 = 1;
						settings.codecPcmu = 3;
						settings.codecPcma = 2;
						settings.codecGsm = 1;
						if (settings.codecFrameCount==0)
							settings.incCodecFrameCount = 3;
						sipAccount.log(5,"EVENT, auto codec selection 401");
					}
				}

				// An explicit list keeps a listed codec at 3 when its table level reached 3 and
				// sets it to 2 otherwise, and sets every unlisted codec to 1; with list "1,10" on
				// a good network and CPU 1200, PCMU stays 3, Opus becomes 2 and PCMA becomes 1.
				if (!autoCodec) {
					// Id 1 is PCMU and id 2 is PCMA.
					if (codecstring.indexOf(",1,") >= 0) {
						if (settings.codecPcmu >= 3) {
							settings.codecPcmu = 3;
						} else {
							settings.codecPcmu = 2;
						}
						sipAccount.log(5, "EVENT, manual codec selection pcmu " + PhoneCore.describeValue(settings.codecPcmu));
					}else{
						settings.codecPcmu = 1;
					}
					if (codecstring.indexOf(",2,") >= 0) {
						if (settings.codecPcma >= 3) {
							settings.codecPcma = 3;
						} else {
							settings.codecPcma = 2;
						}
						sipAccount.log(5, "EVENT, manual codec selection pcma " + PhoneCore.describeValue(settings.codecPcma));
					}else{
						settings.codecPcma = 1;
					}
					if (codecstring.indexOf(",3,") >= 0) {	//gsm
						if (settings.codecGsm >= 3) {
							settings.codecGsm = 3;
						} else {
							settings.codecGsm = 2;
						}
						sipAccount.log(5, "EVENT, manual codec selection gsm " + PhoneCore.describeValue(settings.codecGsm));
					}else{
						settings.codecGsm = 1;
					}
					if (codecstring.indexOf(",4,") >= 0) {	//ilbc
						if (settings.codecIlbc >= 3) {
							settings.codecIlbc = 3;
						} else {
							settings.codecIlbc = 2;
						}
						sipAccount.log(5, "EVENT, manual codec selection ilbc " + PhoneCore.describeValue(settings.codecIlbc));
					}else{
						settings.codecIlbc = 1;
					}
					// A listed G.729 (id 8) counts only when wsPtrtLevel is above 1; otherwise it
					// drops to 1 like an unlisted codec.
					if (codecstring.indexOf(",8,") >= 0 && PhoneCore.wsPtrtLevel>1) { //g729
						if (settings.codecG729 >= 3) {
							settings.codecG729 = 3;
						} else {
							settings.codecG729 = 2;
						}
						sipAccount.log(5, "EVENT, manual codec selection g729 " + PhoneCore.describeValue(settings.codecG729));
					}else{
						settings.codecG729 = 1;
					}
					// Speex ids 5 to 7 and Opus ids 10 to 13 also update their final fields.
					if (codecstring.indexOf(",5,") >= 0) { //speex
						if (settings.codecSpeex >= 3) {
							settings.codecSpeex = 3;
							settings.finalSpeex = 3;
						} else {
							settings.codecSpeex = 2;
							settings.finalSpeex = 2;
						}
						sipAccount.log(5, "EVENT, manual codec selection speex " + PhoneCore.describeValue(settings.codecSpeex));
					}else{
						settings.codecSpeex = 1;
						settings.finalSpeex = 1;
					}
					if (codecstring.indexOf(",6,") >= 0) { //wb speex
						if (settings.codecSpeexWb >= 3) {
							settings.codecSpeexWb = 3;
							settings.finalSpeexWb = 3;
						} else {
							settings.codecSpeexWb = 2;
							settings.finalSpeexWb = 2;
						}
						sipAccount.log(5, "EVENT, manual codec selection speexwb " + PhoneCore.describeValue(settings.codecSpeexWb));
					}else{
						settings.codecSpeexWb = 1;
						settings.finalSpeexWb = 1;
					}
					if (codecstring.indexOf(",7,") >= 0) {//uwb speex
						if (settings.codecSpeexUwb >= 3) {
							settings.codecSpeexUwb = 3;
							settings.finalSpeexUwb = 3;
						} else {
							settings.codecSpeexUwb = 2;
							settings.finalSpeexUwb = 2;
						}
						sipAccount.log(5, "EVENT, manual codec selection speexuwb " + PhoneCore.describeValue(settings.codecSpeexUwb));
					}else{
						settings.codecSpeexUwb = 1;
						settings.finalSpeexUwb = 1;
					}

					if (codecstring.indexOf(",10,") >= 0) { //opus
						if (settings.codecOpus >= 3) {
							settings.codecOpus = 3;
							settings.finalOpus = 3;
						} else {
							settings.codecOpus = 2;
							settings.finalOpus = 2;
						}
						sipAccount.log(5, "EVENT, manual codec selection opus " + PhoneCore.describeValue(settings.codecOpus));
					}else{
						settings.codecOpus = 1;
						settings.finalOpus = 1;
					}
					if (codecstring.indexOf(",11,") >= 0) { //wb opus
						if (settings.codecOpusWb >= 3) {
							settings.codecOpusWb = 3;
							settings.finalOpusWb = 3;
						} else {
							settings.codecOpusWb = 2;
							settings.finalOpusWb = 2;
						}
						sipAccount.log(5, "EVENT, manual codec selection opuswb " + PhoneCore.describeValue(settings.codecOpusWb));
					}else{
						settings.codecOpusWb = 1;
						settings.finalOpusWb = 1;
					}
					// Id 12 is super-wideband Opus and id 13 ultra-wideband Opus, in that order.
					if (codecstring.indexOf(",12,") >= 0) { //swb opus
						if (settings.codecOpusSwb >= 3) {
							settings.codecOpusSwb = 3;
							settings.finalOpusSwb = 3;
						} else {
							settings.codecOpusSwb = 2;
							settings.finalOpusSwb = 2;
						}
						sipAccount.log(5, "EVENT, manual codec selection opusswb " + PhoneCore.describeValue(settings.codecOpusSwb));
					}else{
						settings.codecOpusSwb = 1;
						settings.finalOpusSwb = 1;
					}
					if (codecstring.indexOf(",13,") >= 0) { //uwb opus
						if (settings.codecOpusUwb >= 3) {
							settings.codecOpusUwb = 3;
							settings.finalOpusUwb = 3;
						} else {
							settings.codecOpusUwb = 2;
							settings.finalOpusUwb = 2;
						}
						sipAccount.log(5, "EVENT, manual codec selection opusuwb " + PhoneCore.describeValue(settings.codecOpusUwb));
					}else{
						settings.codecOpusUwb = 1;
						settings.finalOpusUwb = 1;
					}
				}
			}

			// Applies on every path: with wsPtrtLevel below 2, G.729 is 0 when the level is 0 or
			// less, keeps 2 only on a network quality below 2 with CPU above 900, and is 1
			// otherwise.
			if (settings.codecG729 > 0 && PhoneCore.wsPtrtLevel<2) {
				if (PhoneCore.wsPtrtLevel <= 0) {
					settings.codecG729 = 0;
				} else if (settings.codecG729 >= 2 && netQuality<2 && settings.cpuScore() > 900) {
					settings.codecG729 = 2;				
				} else {
					settings.codecG729 = 1;
				}
			}

			// vadMode 0 is resolved by CPU score: above 1480 gives 2, otherwise 1.
			if (settings.vadMode == 0) {
				if (settings.cpuScore() > 1480)
					settings.vadMode = 2;
				else
					settings.vadMode = 1;
			}

			// Logs the inputs and result of the G.729 and codec decisions in one line.
			sipAccount.log(5, "EVENT,cdf "+PhoneCore.describeValue(PhoneCore.wsPtrtLevel)+" "+PhoneCore.describeValue(settings.codecG729)+" "+(autoCodec ? "true ":"false ")+PhoneCore.describeValue(PhoneCore.wsPtrtState)+" "+PhoneCore.describeValue(settings.cpuScore())+" "+codecstring);
		}
		catch(Throwable ex)
		{
		}

		try
		{
			// Loss concealment is decided from plc_orig, replacing the plc value parsed in
			// initConfig.
			settings.plcOrig = PhoneCore.parseInt(settings.getSetting("plc_orig", ""),settings.plcOrig);

			// plc is on when plcOrig is above 1, or is 1 with subsHighCpuUsage2 at -9 or less, or
			// with subsHighCpuUsage2 below 9 and CPU above 700; plcOrig 1 with subs 0 and CPU 800
			// gives true, CPU 600 gives false.
			if (settings.plcOrig>0 && (settings.plcOrig>1 || settings.subsHighCpuUsage2 <= -9 || (settings.subsHighCpuUsage2 < 9 && settings.cpuScore() > 700))) {
				settings.plc = true;
			}else{
				settings.plc = false;
			}

			settings.plcActive = settings.plc;

			// hardwareMedia 1 or 2 fixes the final denoise and gain levels further down.
			settings.hardwareMedia = PhoneCore.parseInt(settings.getSetting("hardwaremedia", "").toLowerCase().trim(),settings.hardwareMedia);

			// The configured denoise level is remapped 1→2, 2→3, 3→1 and other values unchanged;
			// denoise_orig, read next, is taken without remapping.
			settings.denoiseMode = PhoneCore.parseInt(settings.getSetting("denoise", "").toLowerCase().trim(),settings.denoiseMode);

			//remap the configured value to the internal level
			switch (settings.denoiseMode){
				case 1:
					settings.denoiseMode =  2;
					break;
				case 2:
					settings.denoiseMode =  3;
					break;
				case 3:
					settings.denoiseMode =  1;
					break;
				default:
					break;
			}

			settings.denoiseMode = PhoneCore.parseInt(settings.getSetting("denoise_orig",  "").toLowerCase().trim(),settings.denoiseMode);

			// Gain control uses the same remap as denoise, and agc_orig is again taken unmapped.
			settings.agcMode = PhoneCore.parseInt(settings.getSetting("agc", "").toLowerCase().trim(),settings.agcMode);

			//remap the configured value to the internal level
			switch (settings.agcMode){
				case 1:
					settings.agcMode =  2;
					break;
				case 2:
					settings.agcMode =  3;
					break;
				case 3:
					settings.agcMode =  1;
					break;
				default:
					break;
			}

			settings.agcMode = PhoneCore.parseInt(settings.getSetting("agc_orig",  "").toLowerCase().trim(),settings.agcMode);

			settings.doAecCalculated = PhoneCore.parseInt(settings.getSetting("doaeccalculated", ""),settings.doAecCalculated); 

			// aec is reparsed and kept in aecOrig for the summary log only.
			settings.aec = PhoneCore.parseInt(settings.getSetting("aec", ""),settings.aec);

			int aecOrig = settings.aec;

			// A numeric aec gives the default AEC string: 0 none, 1 and 2 auto, 3 a software,
			// hardware and fast list; other values keep the current string.
			switch(settings.aec){
				case 0:
					settings.aecString="none";
					break;
				case 1:
					settings.aecString="auto";
					break;
				case 2: 
					settings.aecString="auto";
					break;
				case 3:
					settings.aecString="software,hardware,fast";
					break;
				default:
					break;
			}

			// aec_orig and then aectype replace the string when present.
			settings.aecString = settings.getSetting("aec_orig", settings.aecString);

			settings.aecString = settings.getSetting("aectype", settings.aecString);

			// Commas are added so tokens match whole: ",software,hardware,fast,".
			String aecstr = "," + settings.aecString + ",";

			sipAccount.log(5, "EVENT, selected aec is ("+PhoneCore.describeValue(settings.aec)+") " + aecstr);

			boolean tmp_aec = false;
			boolean tmp_none = false;
			boolean tmp_software = false;
			boolean tmp_hardware = false;
			boolean tmp_fast = false;
			boolean tmp_volume = false;

			// Only the first matching token in this order counts: an empty string, -1 or auto
			// means auto, then none, software, hardware, fast, volume; so "software,hardware,fast"
			// selects only software.
			if (aecstr.length() < 3 || aecstr.indexOf(",-1,")>=0 || aecstr.indexOf(",auto,")>=0){
				tmp_aec = true;
			}else if (aecstr.indexOf(",0,")>=0 || aecstr.indexOf(",none,")>=0){
				tmp_none = true;
			}else if (aecstr.indexOf(",1,")>=0 || aecstr.indexOf(",software,")>=0){
				tmp_software = true;
			}else if (aecstr.indexOf(",2,")>=0 || aecstr.indexOf(",hardware,")>=0){
				tmp_hardware = true;
			}else if (aecstr.indexOf(",3,")>=0 || aecstr.indexOf(",fast,")>=0){
				tmp_fast = true;
			}else if (aecstr.indexOf(",4,")>=0 || aecstr.indexOf(",volume,")>=0){
				tmp_volume = true;
			}

			// A string with no recognised token falls back to auto.
			if (tmp_aec==false && tmp_none==false && tmp_software==false && tmp_hardware==false && tmp_fast==false && tmp_volume==false){
				tmp_aec = true;
			}

			if (tmp_aec==true){
				tmp_none = false;
				tmp_software = false;
				tmp_hardware = false;
				tmp_fast = false;
				tmp_volume = false;
			}

			if (tmp_none){
				if (tmp_aec==true || tmp_software==true || tmp_hardware==true || tmp_fast==true || tmp_volume==true){
					tmp_none = false;
				}
			}

			// aecMode is 2 for software, 1 for auto and 0 otherwise, so hardware, fast and volume
			// leave the software echo canceller mode at 0.
			settings.aec = 0;
			settings.aecMode = settings.aec;

			if (tmp_none) {
				settings.aecMode=0;
				settings.aec=0;
			}else if (tmp_software){
				settings.aecMode=2;
				settings.aec=2;
			}else if (tmp_aec) {
				settings.aecMode=1;
				settings.aec=1;
			}

			// Side flags: none clears fast, native and volume, while fast, hardware and volume set
			// their own flag to 2.
			if (tmp_none){
				settings.aecFast = 0;
				settings.aecNative = 0;
				settings.aecVolume = 0;
			}else if (tmp_fast){
				settings.aecFast = 2;
			}else if (tmp_hardware){
				settings.aecNative = 2;
			}else if (tmp_volume){
				settings.aecVolume = 2;
			}

			// aecdecision records which rule below set aec and is only logged.
			int aecdecision=0; 

			// Mode 0 turns aec off and mode 2 turns it on; only auto mode reaches the remaining
			// rules.
			if (settings.aecMode <= 0) {
				settings.aec = 0;
				aecdecision = 1;
			}else if (settings.aecMode > 1) {
				settings.aec = 1;
				aecdecision = 2;
			}else if (settings.subsHighCpuUsage2 >= 0 && settings.doAecCalculated == 1){
				settings.aec = 0;
				aecdecision=3;
			}else if (settings.subsHighCpuUsage2 <= 0 && settings.doAecCalculated == 2){
				settings.aec = 1;
				aecdecision=4;
			}else if (settings.subsHighCpuUsage2 <= -18) {
				settings.aec = 1;
				aecdecision=5;
			}else if (settings.subsHighCpuUsage2 >= 18) {
				settings.aec = 0;
				aecdecision=6;
			}else {
				// Inside the band between -18 and 18 the calculation value alone decides, then
				// load readings of 9 or more in either direction.
				if (settings.doAecCalculated == 1){
					settings.aec = 0;
					aecdecision=7;
				}else if (settings.doAecCalculated == 2){
					settings.aec = 1;
					aecdecision=8;
				}else if (settings.subsHighCpuUsage2 <= -9) {
					settings.aec = 1;
					aecdecision=9;
				}else if (settings.subsHighCpuUsage2 >= 9) {
					settings.aec = 0;
					aecdecision=10;
				}else if (settings.agcMode > 1 || settings.denoiseMode > 1) {
					// With gain or noise processing above level 1, aec needs CPU above 850.
					if (settings.cpuScore() > 850){
						settings.aec = 1;
						aecdecision=11;
					}else {
						settings.aec = 0;
						aecdecision=12;
					}
				}else {
					// Otherwise aec needs CPU above 1150: auto mode with no calculation, load 0,
					// and CPU 1200 gives aec 1 (decision 13), while 1100 gives 0 (decision 14).
					if (settings.cpuScore() <= 1150) {
						settings.aec = 0;
						aecdecision=14;
					}else {
						settings.aec = 1;
						aecdecision=13;
					}
				}
			}

			// The recorder's software AEC reads the decision as aecCount (1: a headset check on its first open).
			settings.aecCount = settings.aec;

			// In auto mode, a fast value of 1 becomes 2 only when CPU is above 750 and, if aec is
			// 1, at least 1000; native value 1 becomes 2 above CPU 550 and 0 otherwise; volume
			// control is cleared.
			if (tmp_aec) {
				if (settings.aecFast == 1){
					if ((settings.aec == 1 && settings.cpuScore() < 1000) || (settings.aec > 1 && settings.cpuScore() < 750) || settings.cpuScore() <= 750)
						settings.aecFast=0;
					else
						settings.aecFast=2; 
				}
				if (settings.aecNative == 1){
					if (settings.cpuScore() > 550)
						settings.aecNative=2;
					else
						settings.aecNative=0; 
				}

				settings.aecVolume = 0;
			}

			// hardwareMedia 1 forces final denoise and gain to 0 and 2 forces them to 1; the level
			// steps below skip their final assignments when hardwareMedia is 1.
			if (settings.hardwareMedia==1){
				settings.denoiseFinal = 0; 
			}else if (settings.hardwareMedia==2){
				settings.denoiseFinal = 1; 
			}

			if (settings.hardwareMedia==1){
				settings.agcFinal = 0; 
			}else if (settings.hardwareMedia==2){
				settings.agcFinal = 1; 
			}

			// denoiseMode 0 or less disables denoise, 3 or more gives level 2, and 2 gives level
			// 1.
			if (settings.denoiseMode <= 0) { 
				settings.denoise = 0;
				settings.denoiseFinal=0;
			}else if (settings.denoiseMode > 2) {
				settings.denoise = 2;
				if (settings.hardwareMedia!=1) settings.denoiseFinal=2;
			}else if (settings.denoiseMode > 1) {	
				settings.denoise = 1;
				if (settings.hardwareMedia!=1) settings.denoiseFinal=1;
			}else{		
				// Mode 1 picks denoise by CPU: with echo or gain processing the thresholds are
				// 1450 and 1250, otherwise 1600 and 1350; mode 1 with aec 1 and CPU 1300 gives
				// denoise 1.
				if (settings.aec > 0 || settings.agcMode > 1 || settings.aecMode>1){
					if (settings.cpuScore() > 1450){
						settings.denoise = 2;
					}else if (settings.cpuScore() > 1250){
						settings.denoise = 1;
					}else{
						settings.denoise = 0;
					}
				}else{
					if (settings.cpuScore() > 1600){
						settings.denoise = 2;
					}else if (settings.cpuScore() > 1350){
						settings.denoise = 1;
					}else{
						settings.denoise = 0;
					}
				}
			}

			// agcMode 2 gives gain level 1, 3 or more gives 2, and 0 or less turns gain off
			// including its final level.
			if (settings.agcMode > 0){
				if (settings.agcMode <= 2) {
					if (settings.agcMode > 1){
						if (settings.hardwareMedia!=1) settings.agcFinal=1;
						settings.agc = 1;
					}else{
						if (settings.aec > 0){
							if (settings.denoise > 1 && settings.cpuScore() > 1400){
								settings.agc = 2;
							}
							// Mode 1 ends with gain picked by CPU: above 1550 gives 2 and above
							// 1100 gives 1 when aec is on, above 1300 when it is off.
							if (settings.cpuScore() > 1550){
								settings.agc = 2;
							}else if (settings.cpuScore() > 1100){
								settings.agc = 1;
							}else{
								settings.agc = 0;
							}
						}else{
							if (settings.cpuScore() > 1550){
								settings.agc = 2;
							}else if (settings.cpuScore() > 1300){
								settings.agc = 1;
							}else{
								settings.agc = 0;
							}
						}
					}
				}else{
					if (settings.hardwareMedia!=1) settings.agcFinal=2;
					settings.agc = 2;
				}
			}else{
				settings.agcFinal=0;
				settings.agc = 0;
			}

			// Summarises the resolved processing values and the inputs that decided them.
			sipAccount.log(5, "EVENT, autovalues aec "+PhoneCore.describeValue(settings.aec)+", aecfast: "+PhoneCore.describeValue(settings.aecFast)+", aecnative: "+PhoneCore.describeValue(settings.aecNative)
					+", agc: "+PhoneCore.describeValue(settings.agc)+", denoise: "+PhoneCore.describeValue(settings.denoise)+", plc: "+PhoneCore.describeFlag(settings.plc)
					+" (aecorigval: "+aecOrig+", str: "+settings.aecString+", aeccalc: "+PhoneCore.describeValue(settings.doAecCalculated)+", aecdecision: "+PhoneCore.describeValue(aecdecision)+", "+ (tmp_aec ? ": auto":": notauto") +") ");
		}
		catch(Throwable ex)
		{
		}

		try
		{		  
			// Overrides are assigned directly to the account fields here; applyCallAndAuth applies
			// them again through setters.
			if (PhoneCore.presetServerAddress.length()>0)
				sipAccount.server = PhoneCore.presetServerAddress;
			if (PhoneCore.sipUserOverride.length()>0)
				sipAccount.username = PhoneCore.sipUserOverride;
			if (PhoneCore.sipPassOverride.length()>0)
				sipAccount.password2 = PhoneCore.sipPassOverride;
			if (PhoneCore.sipNameOverride.length()>0)
				sipAccount.accountName = PhoneCore.sipNameOverride;
		}
		catch(Throwable ex)
		{
		}

		try
		{
			// License gating runs after applyAecDefaults: levels below 40 disable G.729, wideband
			// Speex and Opus variants, iLBC, stereo and conference, and 20 or below also disable
			// Speex, Opus, GSM and transfer.
			PhoneCore.applyAecDefaults();

			if (settings.licenseLevel<40)
				settings.codecG729=0;

			if (settings.licenseLevel<40)
				settings.codecSpeexWb=0;
			if (settings.licenseLevel<40)
				settings.codecSpeexUwb=0;
			if (settings.licenseLevel<=20)
				settings.codecSpeex=0;

			if (settings.licenseLevel<40)
				settings.codecOpusWb=0;
			if (settings.licenseLevel<40)
				settings.codecOpusUwb=0;
			if (settings.licenseLevel<40)
				settings.codecOpusSwb=0;
			if (settings.licenseLevel<=20)
				settings.codecOpus=0;

			if (settings.licenseLevel<=20)
				settings.codecGsm=0;

			if (settings.licenseLevel<40){
				settings.stereoMode=false;
			}

			if (settings.licenseLevel<40){
				settings.codecIlbc=0;
			}

			// Between license levels 40 and 49 iLBC stays on only for certain device or
			// distribution types, two brand names, or when settings.hasCodecLicense() is true.
			if (settings.licenseLevel<50 && settings.codecIlbc>0 && PhoneCore.deviceType!=3 && PhoneCore.distributionType!=4 && !PhoneCore.brandName.equalsIgnoreCase("mizudroid") && !PhoneCore.brandName.equalsIgnoreCase("mizuphone") && !settings.hasCodecLicense()){
				settings.codecIlbc=0;
			}

			if (settings.licenseLevel<=20)
				settings.transferMode=0;
			if (settings.licenseLevel<40){
				settings.conferenceAllowed=false;
			}

			// Final Speex and Opus fields are copied after gating, replacing the values the tables
			// wrote, so they match the gated levels.
			settings.finalSpeex = settings.codecSpeex;
			settings.finalSpeexWb = settings.codecSpeexWb;
			settings.finalSpeexUwb = settings.codecSpeexUwb;

			settings.finalOpus = settings.codecOpus;
			settings.finalOpusWb = settings.codecOpusWb;
			settings.finalOpusUwb = settings.codecOpusUwb;
			settings.finalOpusSwb = settings.codecOpusSwb;

			// A value of 1 in canLoadG729 or canLoadGsm disables that codec entirely.
			if (settings.canLoadG729 == 1){
				sipAccount.log(3,"WARNING,disabling codec because cannot load");
				settings.codecG729 = 0;
			}

			if (settings.canLoadGsm == 1){				
				settings.codecGsm = 0;
			}

			// With automatic selection, a stored encode-load flag equal to 2 for a codec lowers it
			// from 2 or 3 to 1 and logs a warning.
			if (autoCodec){
				if (settings.codecG729 > 1 && settings.getInt("codecencodecputime"+PhoneCore.describeValue(-107),0) == 2){
					settings.codecG729 = 1;
					sipAccount.log(3,"WARNING,disabling codecG729 because previous high load on encode");
				}

				if (settings.codecIlbc > 1 && settings.getInt("codecencodecputime"+PhoneCore.describeValue(-108),0) == 2){
					settings.codecIlbc = 1;
					sipAccount.log(3,"WARNING,disabling codecILBC because previous high load on encode");
				}

				if (settings.codecSpeex > 1  && settings.getInt("codecencodecputime"+PhoneCore.describeValue(-103),0) == 2){
					settings.codecSpeex = 1;
					settings.finalSpeex = 1;
					sipAccount.log(3,"WARNING,disabling codecSPEEX because previous high load on encode");
				}

				if (settings.codecSpeexWb > 1  && settings.getInt("codecencodecputime"+PhoneCore.describeValue(-104),0) == 2){
					settings.codecSpeexWb = 1;
					settings.finalSpeexWb = 1;
					sipAccount.log(3,"WARNING,disabling codecSPEEXWB because previous high load on encode");
				}

				if (settings.codecSpeexUwb > 1  && settings.getInt("codecencodecputime"+PhoneCore.describeValue(-105),0) == 2){
					settings.codecSpeexUwb = 1;
					settings.finalSpeexUwb = 1;
					sipAccount.log(3,"WARNING,disabling codecSPEEXUWB because previous high load on encode");
				}

				if (settings.codecOpus > 1  && settings.getInt("codecencodecputime"+PhoneCore.describeValue(-109),0) == 2){
					settings.codecOpus = 1;
					settings.finalOpus = 1;
					sipAccount.log(3,"WARNING,disabling codecOPUS because previous high load on encode");
				}
				if (settings.codecOpusWb > 1  && settings.getInt("codecencodecputime"+PhoneCore.describeValue(-1011),0) == 2){
					settings.codecOpusWb = 1;
					settings.finalOpusWb = 1;
					sipAccount.log(3,"WARNING,disabling codecOPUSWB because previous high load on encode");
				}
				if (settings.codecOpusUwb > 1  && settings.getInt("codecencodecputime"+PhoneCore.describeValue(-1013),0) == 2){
					settings.codecOpusUwb = 1;
					settings.finalOpusUwb = 1;
					sipAccount.log(3,"WARNING,disabling codecOPUSUWB because previous high load on encode");
				}
				if (settings.codecOpusSwb > 1  && settings.getInt("codecencodecputime"+PhoneCore.describeValue(-1012),0) == 2){
					settings.codecOpusSwb = 1;
					settings.finalOpusSwb = 1;
					sipAccount.log(3,"WARNING,disabling codecOPUSSWB because previous high load on encode");
				}
			}

			//make sure that at least one codec remains enabled
			if (settings.codecIlbc<2 && settings.codecPcma<2 && settings.codecPcmu<2 && settings.codecG729<2 && settings.codecSpeex<2
					&& settings.codecGsm<2 && settings.codecSpeexWb<2  && settings.codecSpeexUwb<2
					&& settings.codecOpus<2 && settings.codecOpusWb<2  && settings.codecOpusUwb<2 && settings.codecOpusSwb<2){
				// If no codec reached level 2, PCMU is raised to 2 and PCMA to at least 1, so at
				// least one codec remains usable.
				settings.codecPcmu=2;
				if (settings.codecPcma <= 0)
					settings.codecPcma=1;
			}
		}catch(Throwable ex){
			// A failure in gating is logged, and the preferred settings step below still runs.
			settings.logError(3, "init 0002", ex);
		}

		// Runs outside any try, so an exception from applyPreferredSettings reaches the caller.
		if (settings.preferUserSettings){
			sipAccount.applyPreferredSettings();
		}

	}

	/**
	 * Finishes setup with the password, the call destination and the preset and override values,
	 * then marks the account as initialised. It reads pwdEncrypted, hasVolume and multiLineGui
	 * from the settings object, and sets settings.md5, which other methods here read, from storage
	 * with an empty default.
	 */
	final void applyCallAndAuth()
	{
		try
		{
			// md5 is read with an empty default, replacing any earlier value.
			PhoneCore.webPhoneAppUrl = settings.getStoredSetting("wphoneappurl", PhoneCore.webPhoneAppUrl);
			settings.realm = settings.getStoredSetting("realm", settings.realm);
			settings.md5 = settings.getStoredSetting("md5", "");

			settings.webPhoneToJs = settings.getStoredSetting("webphonetojs", "webphonetojs");

			// A stored md5 clears the plain password; otherwise the password comes from the
			// password key then a further key, the placeholder pair is blanked, and pwdEncrypted
			// above 0 passes it through decryptValue.
			if (settings.md5.length()>0){
				sipAccount.password2 = "";
			}else{
				String password = settings.getStoredSetting("password", settings.defaultPassword);			

				password = settings.getStoredSetting("f83bgg63sp", password).trim();
				if (password != null && password.equals("PASSWORD") && settings.getStoredSetting("username", "").equals("USERNAME")){
					password = "";
				}
				if (password != null)
					password = password.trim();
				
				if (settings.pwdEncrypted>0)
					password = settings.decryptValue(password);
				
				// An empty result leaves the previous password2 unchanged.
				if (password != null && password.length() > 0){
					sipAccount.password2 = password;
				}
			}
		}
		catch(Throwable ex)
		{
		}

		try
		{
			// hasVolume value 1 becomes 2 with the multi-line GUI and 3 otherwise.
			if (settings.hasVolume == 1) {
				if (settings.multiLineGui)
					settings.hasVolume = 2;
				else
					settings.hasVolume = 3;
			}

			// The destination starts from the account name, is replaced by defaultDestination when
			// set, then by callto, destination, to and a further key in turn.
			String def_callto = sipAccount.accountName;
			if (settings.defaultDestination.length()>0)
				def_callto = settings.defaultDestination;
			String callto = settings.getStoredSetting("callto", def_callto);
			callto = settings.getStoredSetting("destination", callto);
			callto = settings.getStoredSetting("to", callto);
			callto = settings.getStoredSetting("nwn7a3plgt", callto);
			// A non-empty destination marks the account active for an automatic call; the
			// destination is passed to setDisplayName even when empty.
			if (callto.length()>0){ //this is for auto call
				sipAccount.active=true;				
			}
			sipAccount.setDisplayName(callto);			
		}
		catch(Throwable ex)
		{
		}

		try
		{
			// Preset server applies unless the address is locked and the account already has a
			// server.
			if (PhoneCore.presetServerAddress.length() > 0 && (!settings.serverAddressLocked || sipAccount.server.length()<=0)){
				sipAccount.setServerAddress(PhoneCore.presetServerAddress);
			}

			// A user override sets both the auth user and the user name.
			if (PhoneCore.sipUserOverride.length()>0){
				sipAccount.authUser = PhoneCore.sipUserOverride;
				sipAccount.username = PhoneCore.sipUserOverride;
			}
			if (PhoneCore.sipPassOverride.length()>0)
				sipAccount.password2 = PhoneCore.sipPassOverride;
			if (PhoneCore.sipNameOverride.length()>0)
				sipAccount.setDisplayName(PhoneCore.sipNameOverride);

			// The fallback server is used only when no server was set by any earlier step,
			// including the preset just above.
			if (PhoneCore.fallbackServerAddress.length()>0 && sipAccount.server.length()<=0){
				sipAccount.setServerAddress(PhoneCore.fallbackServerAddress);
			}
		}
		catch(Throwable ex)
		{
		}

		try
		{
			// initStage 2 marks the end of this setup; a failure while logging or setting it is
			// logged at level 2.
			sipAccount.log(3, "EVENT," + PhoneCore.appName + " init finished2");
			sipAccount.initStage = 2;
		}
		catch(Throwable ex)
		{
			settings.logError(2,"phone.autoactions",ex);
		}

	}

}
