// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.core;

public class ServerStat {
	private static final ServerStat stat = new ServerStat();
	private volatile boolean started;

	public static ServerStat getStat() {
		return stat;
	}

	public boolean isStarted() {
		return started;
	}

	void setStarted(boolean started) {
		this.started = started;
	}
}
