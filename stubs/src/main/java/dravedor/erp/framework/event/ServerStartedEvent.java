// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.event;

/** Published by ERPServer.start once the platform runs. */
public class ServerStartedEvent {
}
