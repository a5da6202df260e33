// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.gotmodel.event.table;

import dravedor.erp.gotmodel.table.DravedorRecord;

/** Published to the platform's listeners after a record is inserted. */
public class DravedorRecordAfterInsertEvent {
	private final DravedorRecord record;

	public DravedorRecordAfterInsertEvent(DravedorRecord record) {
		this.record = record;
	}

	public DravedorRecord getDravedorRecord() {
		return record;
	}
}
