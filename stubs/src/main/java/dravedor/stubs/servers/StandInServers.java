// Stand-in process for the servers outside the program that a full run reaches at their own addresses: the OS form
// app on the port derived from the master domain's port (its first two digits, then 000), the bus service (registered
// in Nacos) and the data-set design app on the master domain's port + 7.
package dravedor.stubs.servers;

public class StandInServers {

	/** Arguments: the master domain's HTTP port, the Nacos server address. */
	public static void main(String[] args) throws Exception {
		String masterDomainPort = args[0];
		new FormApp().start(Integer.parseInt(masterDomainPort.substring(0, 2) + "000"));
		new DataSetApps().start(args[1], Integer.parseInt(masterDomainPort) + 7);
	}
}
