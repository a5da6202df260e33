// Stand-in for the Dravedor ERP platform (not served by any registry): the record class of the sys layer's table SysMessageRead.
package dravedor.erp.gotmodel.table.sys;

import dravedor.erp.gotmodel.table.DravedorRecord;

public class SysMessageRead extends DravedorRecord {
}
