/*
 * Holds one server's connection state and counters for a PhoneCore owner, and stores three
 * counters in the owner's int settings. saveAll writes the try, connect and working counts twice:
 * once under a key built from serverKey, and once under a key that also adds the owner's instance
 * key. loadStats reads one of these two key sets back.
 */
package com.lanmelio.mizudroid.sipstack;

final public class ServerState
{
	static int instanceCount = 0;
    
	boolean enabled = false;
	int state = 0;
	int lastResult = -3;
	int tryCount;
	int failCount;
	int connectCount;
	int workingCount;
	int pingTime = -1;
	int pingSeq = -1;
	int lastSeq = -1;
	int lastPort = -1;
	String host = "";
	String serverKey = "";
	String domain = "";
	String proxy = "";
	byte[] address = null;
	int retryLimit = -1;
	int retryCount = -1;
	PhoneCore owner = null;
    int instanceId = 0;

	
	final boolean isFinished()
	{
		// States 1 and 2 are the finished states, which serverName labels SRV_MAIN_FIN and
		// SRV_BACKUP_FIN.
		return (state == 1 || state == 2);
	}

	//---------------------------------------------------------------------------
	static boolean isFinishedState(int server)
	{
		return (server == 1 || server == 2);
	}

	//---------------------------------------------------------------------------
	final String serverName(int mask)
	{
		int server = 0;
        // Only masks 1 to 7 override state; mask 0 or 8 falls back to state, so "SRV_MAX" appears
        // only when state itself is 8.
        if ( mask > 0 && mask < 8) server = mask;
        else server = state;
        
		switch (server)
		{
		case 0: return "SRV_UNKNOWN";
		case 1: return "SRV_MAIN_FIN";
		case 2: return "SRV_BACKUP_FIN";
		case 3: return "SRV_MAIN";
		case 4: return "SRV_ALTIP";
		case 5: return "SRV_BACKUP";
		case 6: return "SRV_JPROXY_BUILTIN";
		case 7: return "SRV_JPROXY_DYNAMIC";
		case 8: return "SRV_MAX";
		default: return "SRV_INVALID";
		}
	}

	//---------------------------------------------------------------------------
	public ServerState(PhoneCore owner)
	{
		this.owner = owner;
        ++instanceCount;
        // The first instance gets id 1, the next gets 2, and so on.
        instanceId = instanceCount;
	}

	//---------------------------------------------------------------------------
	private void saveStats(boolean perInstance)
	{
		String key = "encv2_srv_"+serverKey+"_";
        // For serverKey "a", the shared prefix is "encv2_srv_a_" and the per-instance prefix is
        // "encv2_srv_a_<instanceKey>_".
        if ( perInstance ) key += owner.getInstanceKey()+"_"; 
        
		owner.saveIntSetting(key+"stat_trycount",tryCount);
		owner.saveIntSetting(key+"stat_connect",connectCount);
		owner.saveIntSetting(key+"stat_working",workingCount);
	}

	//---------------------------------------------------------------------------
	final void saveAll()
	{
		saveStats(false);
		saveStats(true);
	}

	//---------------------------------------------------------------------------
	final void loadStats(boolean perInstance)
	{
		String key = "encv2_srv_"+serverKey+"_";
        if ( perInstance ) key += owner.getInstanceKey()+"_"; 
		// The current value is passed as the default, so a missing key leaves the counter
		// unchanged.
		tryCount = owner.loadIntSetting(key+"stat_trycount", tryCount);
		connectCount = owner.loadIntSetting(key+"stat_connect", connectCount);
		workingCount = owner.loadIntSetting(key+"stat_working", workingCount);
	}
}
