// Stand-in process for the servers outside the program that a full run reaches at their own addresses: the OS form
// app on the port derived from the master domain's port (its first two digits, then 000).
package dravedor.stubs.servers;

public class StandInServers {

	/** Argument: the master domain's HTTP port. */
	public static void main(String[] args) throws Exception {
		String masterDomainPort = args[0];
		new FormApp().start(Integer.parseInt(masterDomainPort.substring(0, 2) + "000"));
	}
}
