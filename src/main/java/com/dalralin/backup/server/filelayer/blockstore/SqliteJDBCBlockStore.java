package com.dalralin.backup.server.filelayer.blockstore;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A block store in an SQLite database file.
 *
 * Table sequences: one row per block sequence (the blocks of one recovery
 * point): its row id, the sequence id, the compression and the creation
 * time. Table blocks: one row per block of a sequence: the sequence id, the
 * block id, the flags, the block's bytes (key) and its iv.
 */
public abstract class SqliteJDBCBlockStore
	extends JdbcBlockStore
{
	/**
	 * How SQLite gives back the pages of deleted rows.
	 */
	public enum VacuumMode
	{
		VACUUM_MODE_NONE(0),
		VACUUM_MODE_FULL(1),
		VACUUM_MODE_INCREMENTAL(2);

		private final int pragmaValue;

		private VacuumMode(int pragmaValue)
		{
			this.pragmaValue = pragmaValue;
		}

		/**
		 * @return The value of SQLite's auto_vacuum setting.
		 */
		public int getPragmaValue()
		{
			return this.pragmaValue;
		}
	}

	private File file;
	private int transactionThreshold;
	private VacuumMode vacuumMode;

	protected SqliteJDBCBlockStore(File file, BlockFsResolver resolver)
	{
		this(file, 0, VacuumMode.VACUUM_MODE_NONE, resolver);
	}

	/**
	 * @param file The database file.
	 * @param transactionThreshold The number of writes after which a writer commits.
	 * @param vacuumMode How deleted pages are given back.
	 * @param resolver The file system mapping resolver.
	 */
	protected SqliteJDBCBlockStore(File file, int transactionThreshold, VacuumMode vacuumMode, BlockFsResolver resolver)
	{
		super(file.getPath(), resolver);
		this.file = file;
		this.transactionThreshold = transactionThreshold;
		this.vacuumMode = vacuumMode;
	}

	@Override
	public String getPath()
	{
		return this.path2;
	}

	public File getFile()
	{
		return this.file;
	}

	@Override
	protected String getVersionSql()
	{
		return "PRAGMA user_version";
	}

	@Override
	protected String getCreateTablesSql()
	{
		return "CREATE TABLE IF NOT EXISTS blocks (sequence_id INTEGER NOT NULL, block_id INTEGER NOT NULL, "
			+ "flags INTEGER NOT NULL, key BLOB, iv BLOB, PRIMARY KEY (sequence_id, block_id))";
	}

	private String getCreateSequencesSql()
	{
		return "CREATE TABLE IF NOT EXISTS sequences (id INTEGER PRIMARY KEY, sequence_id INTEGER NOT NULL, "
			+ "compression INTEGER NOT NULL, created INTEGER NOT NULL)";
	}

	@Override
	protected String getSelectBlockInfoSql()
	{
		return "SELECT block_id, flags, key, iv FROM blocks WHERE block_id = ? AND sequence_id = ?";
	}

	@Override
	protected String getSelectBlockDataSql()
	{
		return "SELECT key FROM blocks WHERE block_id = ? AND sequence_id = ?";
	}

	@Override
	protected String getInsertBlockSql()
	{
		return "INSERT OR REPLACE INTO blocks (block_id, sequence_id, flags, key, iv) VALUES (?, ?, ?, ?, ?)";
	}

	/**
	 * The index of a block in its sequence is its block id.
	 */
	@Override
	protected String getDeleteBlockSql()
	{
		return "DELETE FROM blocks WHERE sequence_id = ? AND block_id = ? AND block_id = ?";
	}

	@Override
	protected String getMaxIdSql()
	{
		return "SELECT MAX(id) FROM sequences";
	}

	@Override
	protected String getCreateBlockSql()
	{
		return "INSERT INTO sequences (id, sequence_id, compression, created) VALUES (?, ?, ?, ?)";
	}

	@Override
	protected String getSelectBlockSql()
	{
		return "SELECT id, compression, created FROM sequences WHERE sequence_id = ? ORDER BY id DESC LIMIT 1";
	}

	@Override
	protected String getFindIdSql()
	{
		return "SELECT block_id FROM blocks WHERE block_id = ? LIMIT 1";
	}

	@Override
	protected String getFindCountSql()
	{
		return "SELECT COUNT(*) FROM blocks WHERE sequence_id = ?";
	}

	/**
	 * Set the vacuum mode, create the tables and prepare the statements.
	 */
	@Override
	protected synchronized void setupSchema()
		throws BlockStoreException
	{
		try
		{
			Statement stmt = this.connection.createStatement();
			try
			{
				stmt.execute("PRAGMA auto_vacuum = " + this.vacuumMode.getPragmaValue());
				stmt.execute(getCreateSequencesSql());
			}
			finally
			{
				stmt.close();
			}
			createTables();
			commit();
			prepareStatements();
		}
		catch (SQLException e)
		{
			throw new BlockStoreException("cannot set up the block store " + getPath(), e);
		}
	}

	/**
	 * SQLite as served here stores no encrypted databases: a store opened
	 * with encryption is refused.
	 */
	@Override
	protected void configureEncryption(long keyid, String key, int keylen, EncryptionType mode)
		throws BlockStoreException
	{
		if (mode != null && mode != EncryptionType.NONE)
			throw new BlockStoreException("the SQLite block store " + getPath() + " cannot be encrypted with " + mode);
		setupSchema();
	}

	/**
	 * @return The id and the bytes of the blocks of the sequence, by block id.
	 */
	@Override
	protected synchronized ResultSet queryBlock(long id)
		throws BlockStoreException
	{
		try
		{
			PreparedStatement stmt = this.connection.prepareStatement(
				"SELECT block_id, key FROM blocks WHERE sequence_id = ? ORDER BY block_id");
			stmt.setLong(1, id);
			return stmt.executeQuery();
		}
		catch (SQLException e)
		{
			throw new BlockStoreException("cannot read the blocks of sequence " + id, e);
		}
	}

	/**
	 * @return The block of the sequence.
	 * @exception BlockStoreException if the block is not in the sequence.
	 */
	public synchronized IndexedBlockDescriptor getBlock(long sequenceId, long blockId)
		throws BlockStoreException
	{
		BlockInfo info = readBlockInfo(sequenceId, blockId);
		if (info == null)
			throw new BlockStoreException("block " + blockId + " is not in sequence " + sequenceId);
		return info;
	}

	/**
	 * Delete the sequence and its blocks.
	 */
	public synchronized void truncate(long sequenceId)
		throws BlockStoreException
	{
		try
		{
			PreparedStatement blocks = this.connection.prepareStatement("DELETE FROM blocks WHERE sequence_id = ?");
			PreparedStatement sequences = this.connection.prepareStatement("DELETE FROM sequences WHERE sequence_id = ?");
			try
			{
				blocks.setLong(1, sequenceId);
				blocks.executeUpdate();
				sequences.setLong(1, sequenceId);
				sequences.executeUpdate();
			}
			finally
			{
				blocks.close();
				sequences.close();
			}
			commit();
		}
		catch (SQLException e)
		{
			rollback();
			throw new BlockStoreException("cannot delete sequence " + sequenceId, e);
		}
	}

	/**
	 * @return True if the store holds a sequence.
	 */
	public synchronized boolean isComplete()
		throws BlockStoreException
	{
		try
		{
			Statement stmt = this.connection.createStatement();
			try
			{
				ResultSet rset = stmt.executeQuery("SELECT COUNT(*) FROM sequences");
				return rset.next() && rset.getLong(1) > 0;
			}
			finally
			{
				stmt.close();
			}
		}
		catch (SQLException e)
		{
			throw new BlockStoreException("cannot read the block store " + getPath(), e);
		}
	}
}
