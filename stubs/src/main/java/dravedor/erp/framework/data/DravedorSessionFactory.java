// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.data;

public class DravedorSessionFactory {
	public DravedorSession getCurrentDravedorSession() {
		return DravedorSession.current.get();
	}
}
