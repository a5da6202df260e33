// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.data;

import java.sql.Connection;
import java.sql.SQLException;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;

/**
 * The current thread's session on the current data area: between ttsbegin and ttscommit one JDBC transaction,
 * nested begin/commit counted; outside a transaction each statement runs on a connection of its own.
 */
public class DravedorSession {
	static final ThreadLocal<DravedorSession> current = ThreadLocal.withInitial(DravedorSession::new);
	private Connection transaction;
	private int level;

	public interface Work<T> {
		T run(Connection connection) throws SQLException;
	}

	public boolean existsTransaction() {
		return transaction != null;
	}

	/** Runs the work in the thread's transaction, or alone outside one. */
	public <T> T execute(Work<T> work) {
		try {
			if (transaction != null)
				return work.run(transaction);
			try (Connection connection = dataArea().getConnection()) {
				return work.run(connection);
			}
		} catch (SQLException e) {
			throw new ERPException("数据库操作失败：" + e.getMessage(), e);
		}
	}

	private static DataArea dataArea() {
		return ObjectContainer.getInstance(DataAreaManager.class).getDataArea(DataAreaHelper.getCurrentDataArea());
	}

	public static void ttsbegin() {
		DravedorSession session = current.get();
		if (session.level == 0) {
			try {
				session.transaction = dataArea().getConnection();
				session.transaction.setAutoCommit(false);
			} catch (SQLException e) {
				session.end();
				throw new ERPException("开启事务失败：" + e.getMessage(), e);
			}
		}
		session.level++;
	}

	public static void ttscommit() {
		DravedorSession session = current.get();
		if (session.level == 0)
			throw new ERPException("没有开启的事务");
		if (--session.level == 0) {
			try {
				session.transaction.commit();
			} catch (SQLException e) {
				throw new ERPException("提交事务失败：" + e.getMessage(), e);
			} finally {
				session.end();
			}
		}
	}

	public static void ttsrollback() {
		DravedorSession session = current.get();
		if (session.transaction != null) {
			try {
				session.transaction.rollback();
			} catch (SQLException e) {
				throw new ERPException("回滚事务失败：" + e.getMessage(), e);
			} finally {
				session.end();
			}
		}
	}

	private void end() {
		level = 0;
		try {
			if (transaction != null)
				transaction.close();
		} catch (SQLException e) {
			// the connection goes back to the pool either way
		}
		transaction = null;
	}
}
