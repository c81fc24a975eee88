/*
 * Builds producers that read a database snapshot back out of a zip archive, and consumers that
 * write one into a zip stream, for the core, event, trend and audit databases. Each table becomes
 * one zip entry named namespace, underscore, table name, with its rows stored back to back in
 * DataOutput format. A last namespace_meta-inf entry, written as Properties, records each table's
 * row count under "<table>-size" along with "db-version". A consumer needs startConsuming before
 * any table and finishConsuming at the end, which closes the open entry and writes meta-inf. A
 * producer loads meta-inf in its constructor and uses those counts to know how many rows to read
 * from each entry.
 */
package com.callazo.green.core.database.replicate;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.LongOperationInteractionInterface;
import com.callazo.green.common.ZippedFile;
import com.callazo.green.core.database.DatabaseDefinition.TableDefinition;
import com.callazo.green.core.main.Core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.callazo.green.core.database.AuditDB.auditLogDataTableDefinition;
import static com.callazo.green.core.database.CoreDB.attrTableDefinition;
import static com.callazo.green.core.database.CoreDB.blobChildrenTableDefinition;
import static com.callazo.green.core.database.CoreDB.dbidTableDefinition;
import static com.callazo.green.core.database.CoreDB.historyTableDefinition;
import static com.callazo.green.core.database.CoreDB.linkPathTableDefinition;
import static com.callazo.green.core.database.CoreDB.linkTableDefinition;
import static com.callazo.green.core.database.CoreDB.nodeTableDefinition;
import static com.callazo.green.core.database.EventDB.eventRecordTableDefinition;
import static com.callazo.green.core.database.EventDB.eventRecordTextTableDefinition;
import static com.callazo.green.core.database.EventDB.reportingActionTableDefinition;
import static com.callazo.green.core.database.EventDB.reportingActionTextTableDefinition;
import static com.callazo.green.core.database.EventDB.writeDbRaTableDefinition;
import static com.callazo.green.core.database.TrendDB.lastTidTableDefinition;
import static com.callazo.green.core.database.TrendDB.metaDataTableDefinition;
import static com.callazo.green.core.database.TrendDB.seqNumDataChildrenTableDefinition;
import static com.callazo.green.core.database.TrendDB.trendDataTableDefinition;

/**
 * A module for creating replication producers and consumers that use a file-based format
 * for the intermediate storage space.
 */
public final class FileReplicationHelper {

    /**
     * Returns a producer for the core tables. Some of these tables have a companion entry or a
     * custom row layout, so replicateTable sends them to hand-written readers that mirror the
     * matching consumer methods below.
     */
    public static CoreReplicationProducer getCoreReplicationProducer(ZippedFile zfile, String namespace) throws Exception {
		final class Producer extends BaseFileReplicationProducer implements CoreReplicationProducer {
			Producer(ZippedFile zfile, String namespace) throws Exception {
				super(zfile, namespace);
			}

			/**
			 * Typed entry point required by CoreReplicationProducer; it only forwards to the final
			 * base-class replicateTo, which accepts any BaseReplicationConsumer.
			 */
			public void replicateTo(CoreReplicationConsumer consumer, LongOperationInteractionInterface feedback) throws Exception {
				super.replicateTo(consumer, feedback);
			}

			/**
			 * The attribute and link-path entries are not listed here; replicateNodeTable and
			 * replicateLinkTable read them right after their parent tables.
			 */
			protected List getReplicationTables() {
				return Arrays.asList(new TableDefinition[] {
					nodeTableDefinition,
					dbidTableDefinition,
					blobChildrenTableDefinition,
					historyTableDefinition,
					linkTableDefinition
				});
				// note: blobs table is not replicated
			}

			protected void replicateTable(TableDefinition tableDef, BaseReplicationConsumer consumer) throws Exception {
				// Tables are matched by identity against the shared static definitions, so only
				// those exact instances pick a custom reader, and every other table uses the
				// generic column reader.
				if (tableDef == nodeTableDefinition) {
					replicateNodeTable((CoreReplicationConsumer) consumer);
				} else if (tableDef == historyTableDefinition) {
					replicateHistoryTable((CoreReplicationConsumer) consumer);
				} else if (tableDef == linkTableDefinition) {
					replicateLinkTable((CoreReplicationConsumer) consumer);
				} else {
					super.replicateTable(tableDef, consumer);
				}
			}

			private void replicateNodeTable(CoreReplicationConsumer consumer) throws Exception {
				super.replicateTable(nodeTableDefinition, consumer);

				// The attribute entry is read in the layout consumeNodeAttrs writes: an int dbid,
				// then a nullable string. Its row count comes from meta-inf; if the "-size" key is
				// missing, getProperty returns null and parseInt throws NumberFormatException.
				DataInputStream dis = new DataInputStream(zfile.getInputStream(namespace + "_" + attrTableDefinition.getName()));
				consumer.startNodeAttrs();
				final int rows = Integer.parseInt(metainf.getProperty(attrTableDefinition.getName() + "-size"));
				for (int i = 0; i < rows; i++) {
					consumer.consumeNodeAttrs(dis.readInt(), readUTFHelper(dis));
					stepComplete();
				}
				// Ends the attribute pass on the consumer, separately from the node table that
				// super.replicateTable already finished.
				consumer.finishTable();
			}

			private void replicateLinkTable(CoreReplicationConsumer consumer) throws Exception {
				super.replicateTable(linkTableDefinition, consumer);

				// Link-path rows are an int id followed by name and path as nullable strings, as
				// consumeLinkPaths writes them; the read order must match the write order exactly,
				// or every later field shifts.
				DataInputStream dis = new DataInputStream(zfile.getInputStream(namespace + "_" + linkPathTableDefinition.getName()));
				consumer.startLinkPaths();
				final int rows = Integer.parseInt(metainf.getProperty(linkPathTableDefinition.getName() + "-size"));
				for (int i = 0; i < rows; i++) {
					consumer.consumeLinkPaths(dis.readInt(), readUTFHelper(dis), readUTFHelper(dis));
					stepComplete();
				}
				consumer.finishTable();
			}

			private void replicateHistoryTable(CoreReplicationConsumer consumer) throws Exception {
				// History rows skip ColumnData. Each row is a long millisecond time rebuilt into a
				// Date, followed by build, operation and text as nullable strings, which is the
				// layout consumeHistoryRow writes.
				DataInputStream dis = new DataInputStream(zfile.getInputStream(namespace + "_" + historyTableDefinition.getName()));
				consumer.startHistoryTable();
				final int rows = Integer.parseInt(metainf.getProperty(historyTableDefinition.getName() + "-size"));
				for (int i = 0; i < rows; i++) {
					consumer.consumeHistoryRow(new Date(dis.readLong()), readUTFHelper(dis), readUTFHelper(dis), readUTFHelper(dis));
					stepComplete();
				}
				consumer.finishTable();
			}

		}
		return new Producer(zfile, namespace);
	}

	public static CoreReplicationConsumer getCoreReplicationConsumer(ZipOutputStream zos, String namespace) {
		// Adds writers for the core rows that don't fit the generic ColumnData path. Each consume
		// method writes into the entry opened by its matching start method and counts the row, so
		// that finishTable can record the count in meta-inf.
		final class Consumer extends BaseFileReplicationConsumer implements CoreReplicationConsumer {
			Consumer(ZipOutputStream zos, String namespace) {
				super(zos, namespace);
			}

			public void startHistoryTable() throws Exception {
				startTable(historyTableDefinition);
			}

			public void consumeHistoryRow(Date date, String build, String operation, String text) throws Exception {
				// The Date is stored as its millisecond value; the producer rebuilds it with new
				// Date(long).
				dos.writeLong(date.getTime());
				writeUTFHelper(dos, build);
				writeUTFHelper(dos, operation);
				writeUTFHelper(dos, text);
				// Counted by hand because these rows bypass consumeRow; a missed increment would
				// make meta-inf report fewer rows than the entry holds, and the producer would
				// stop reading early.
				rowsInCurrentTable++;
			}

			public void startNodeAttrs() throws Exception {
				startTable(attrTableDefinition);
			}

			public void consumeNodeAttrs(int dbid, String attributes) throws Exception {
				dos.writeInt(dbid);
				writeUTFHelper(dos, attributes);
				rowsInCurrentTable++;
			}

			public void startLinkPaths() throws Exception {
				startTable(linkPathTableDefinition);
			}

			public void consumeLinkPaths(int id, String name, String path) throws Exception {
				dos.writeInt(id);
				writeUTFHelper(dos, name);
				writeUTFHelper(dos, path);
				rowsInCurrentTable++;
			}
		}
		return new Consumer(zos, namespace);
	}

	/**
	 * Event producer: record text is read entirely by a custom reader, while reporting actions are
	 * read generically and then followed by their text entry.
	 */
	public static EventReplicationProducer getEventReplicationProducer(ZippedFile zfile, String namespace) throws Exception {
		final class Producer extends BaseFileReplicationProducer implements EventReplicationProducer {
			Producer(ZippedFile zfile, String namespace) throws Exception {
				super(zfile, namespace);
			}

			public void replicateTo(EventReplicationConsumer consumer, LongOperationInteractionInterface feedback) throws Exception {
				super.replicateTo(consumer, feedback);
			}

			protected List getReplicationTables() {
				return Arrays.asList(new TableDefinition[] {
					eventRecordTableDefinition,
					eventRecordTextTableDefinition,
					reportingActionTableDefinition,
					writeDbRaTableDefinition
				});
			}

			protected void replicateTable(TableDefinition tableDef, BaseReplicationConsumer consumer) throws Exception {
				if (tableDef == eventRecordTextTableDefinition) {
					replicateEventRecordTextTable((EventReplicationConsumer) consumer);
				} else if (tableDef == reportingActionTableDefinition) {
					replicateReportingActionTable((EventReplicationConsumer) consumer);
				} else {
					super.replicateTable(tableDef, consumer);
				}
			}

			private void replicateEventRecordTextTable(EventReplicationConsumer consumer) throws Exception {
				// Record-text rows are a long record id, then name and value as nullable strings.
				DataInputStream dis = new DataInputStream(zfile.getInputStream(namespace + "_" + eventRecordTextTableDefinition.getName()));
				consumer.startEventRecordText();
				final int rows = Integer.parseInt(metainf.getProperty(eventRecordTextTableDefinition.getName() + "-size"));
				for (int i = 0; i < rows; i++) {
					consumer.consumeEventRecordText(dis.readLong(), readUTFHelper(dis), readUTFHelper(dis));
					stepComplete();
				}
				consumer.finishTable();
			}

			private void replicateReportingActionTable(EventReplicationConsumer consumer) throws Exception {
				super.replicateTable(reportingActionTableDefinition, consumer);

				// Each reporting-action text row is a long record id, then status, config and
				// output text as nullable strings, matching consumeRAText.
				DataInputStream dis = new DataInputStream(zfile.getInputStream(namespace + "_" + reportingActionTextTableDefinition.getName()));
				consumer.startRAText();
				final int rows = Integer.parseInt(metainf.getProperty(reportingActionTextTableDefinition.getName() + "-size"));
				for (int i = 0; i < rows; i++) {
					consumer.consumeRAText(dis.readLong(), readUTFHelper(dis), readUTFHelper(dis), readUTFHelper(dis));
					stepComplete();
				}
				consumer.finishTable();
			}

		}
		return new Producer(zfile, namespace);
	}

	public static EventReplicationConsumer getEventReplicationConsumer(ZipOutputStream zos, String namespace) {
		final class Consumer extends BaseFileReplicationConsumer implements EventReplicationConsumer {
			Consumer(ZipOutputStream zos, String namespace) {
				super(zos, namespace);
			}

			public void startRAText() throws Exception {
				startTable(reportingActionTextTableDefinition);
			}

			public void consumeRAText(long recordId, String statusText, String configText, String outputText) throws Exception {
				dos.writeLong(recordId);
				writeUTFHelper(dos, statusText);
				writeUTFHelper(dos, configText);
				writeUTFHelper(dos, outputText);
				rowsInCurrentTable++;
			}

			public void startEventRecordText() throws Exception {
				startTable(eventRecordTextTableDefinition);
			}

			public void consumeEventRecordText(long recordId, String name, String value) throws Exception {
				dos.writeLong(recordId);
				writeUTFHelper(dos, name);
				writeUTFHelper(dos, value);
				rowsInCurrentTable++;
			}
		}
		return new Consumer(zos, namespace);
	}

	/**
	 * Trend producer; its last-tid table holds a single int instead of counted rows.
	 */
	public static TrendReplicationProducer getTrendReplicationProducer(ZippedFile zfile, String namespace) throws Exception {
		final class Producer extends BaseFileReplicationProducer implements TrendReplicationProducer {
			Producer(ZippedFile zfile, String namespace) throws Exception {
				super(zfile, namespace);
			}

			public void replicateTo(TrendReplicationConsumer consumer, LongOperationInteractionInterface feedback) throws Exception {
				super.replicateTo(consumer, feedback);
			}

			protected List getReplicationTables() {
				return Arrays.asList(new TableDefinition[] {
					lastTidTableDefinition,
					metaDataTableDefinition,
					trendDataTableDefinition,
					seqNumDataChildrenTableDefinition
				});
			}

			protected void replicateTable(TableDefinition tableDef, BaseReplicationConsumer consumer) throws Exception {
				if (tableDef == lastTidTableDefinition) {
					replicateLastTid((TrendReplicationConsumer) consumer);
				} else {
					super.replicateTable(tableDef, consumer);
				}
			}

			private void replicateLastTid(TrendReplicationConsumer consumer) throws Exception {
				// Reads exactly one int and never consults the meta-inf count. The consumer
				// records a size of 1 for this table, so countMigrationSteps gives 1, which
				// matches the single stepComplete call.
				DataInputStream dis = new DataInputStream(zfile.getInputStream(namespace + "_" + lastTidTableDefinition.getName()));
				consumer.consumeLastTid(dis.readInt());
				stepComplete();
			}
		}
		return new Producer(zfile, namespace);
	}

	public static TrendReplicationConsumer getTrendReplicationConsumer(ZipOutputStream zos, String namespace) {
		final class Consumer extends BaseFileReplicationConsumer implements TrendReplicationConsumer {
			Consumer(ZipOutputStream zos, String namespace) {
				super(zos, namespace);
			}

			/**
			 * Opens, writes and closes the last-tid entry in one call, so no separate start method
			 * is needed; startTable also closes whatever table was open before.
			 */
			public void consumeLastTid(int tid) throws Exception {
				startTable(lastTidTableDefinition);
				dos.writeInt(tid);
				rowsInCurrentTable++;
				finishTable();
			}
		}
		return new Consumer(zos, namespace);
	}

	/**
	 * Audit data uses only the generic column path, so this producer needs no custom readers.
	 */
	public static AuditReplicationProducer getAuditReplicationProducer(ZippedFile zfile, String namespace) throws Exception {
		final class Producer extends BaseFileReplicationProducer implements AuditReplicationProducer {
			Producer(ZippedFile zfile, String namespace) throws Exception {
				super(zfile, namespace);
			}

			public void replicateTo(AuditReplicationConsumer consumer, LongOperationInteractionInterface feedback) throws Exception {
				super.replicateTo(consumer, feedback);
			}

			protected List getReplicationTables() {
				return Arrays.asList(new TableDefinition[] {
					auditLogDataTableDefinition
				});
			}
		}
		return new Producer(zfile, namespace);
	}

	/**
	 * Adds nothing to the base consumer, since the audit table is written through consumeRow
	 * alone.
	 */
	public static AuditReplicationConsumer getAuditReplicationConsumer(ZipOutputStream zos, String namespace) {
		final class Consumer extends BaseFileReplicationConsumer implements AuditReplicationConsumer {
			Consumer(ZipOutputStream zos, String namespace) {
				super(zos, namespace);
			}
		}
		return new Consumer(zos, namespace);
	}


	/**
	 * Replication producer that reads its database files from a zipped file.
	 * Most of this class's code is in the baseclass.
	 */
	private static abstract class BaseFileReplicationProducer extends BaseReplicationProducer {
		protected final ZippedFile zfile;
		protected final String namespace;
		/**
		 * Loaded once in the constructor from the namespace_meta-inf entry; holds the "-size" row
		 * counts and the "db-version" that every read depends on.
		 */
		protected final Properties metainf = new Properties();

		protected BaseFileReplicationProducer(ZippedFile zfile, String namespace) throws Exception {
			this.zfile = zfile;
			this.namespace = namespace;
			// Loads meta-inf here so the row counts are ready before any table data or step count
			// is asked for.
			readMetaInf();
		}

		public String getDatabaseVersion() {
			// Returns an empty string when the archive carries no version.
			return metainf.getProperty("db-version", "");
		}

		public final void replicateTo(BaseReplicationConsumer consumer, LongOperationInteractionInterface feedback) throws Exception {
			super.replicateTo(consumer, feedback);
		}

		/**
		 * A table's step count is its recorded row count; for example, a table written with 250
		 * rows yields 250.
		 */
		protected final int countMigrationSteps(TableDefinition tableDef) throws Exception {
			return Integer.parseInt(metainf.getProperty(tableDef.getName() + "-size"));
		}

		protected void replicateTable(TableDefinition tableDef, BaseReplicationConsumer consumer) throws Exception {
			// The same ColumnData array is refilled for every row and handed to consumeRow, so a
			// consumer must use the values before the next row is read into it.
			ColumnData[] coldata = createColumnData(tableDef);
			final DataInputStream dis = new DataInputStream(zfile.getInputStream(namespace + "_" + tableDef.getName()));
			consumer.startTable(tableDef);
			final int rows = Integer.parseInt(metainf.getProperty(tableDef.getName() + "-size"));
			// Each row is read column by column in the definition's column order, the same order
			// consumeRow writes them.
			for (int i = 0; i < rows; i++) {
				for (ColumnData columnData : coldata) {
					columnData.read(dis);
				}
				consumer.consumeRow(coldata);
				stepComplete();
			}
			consumer.finishTable();
		}

		private void readMetaInf() throws Exception {
			final InputStream is = zfile.getInputStream(namespace + "_" + "meta-inf");
			metainf.load(is);
			// Properties.load leaves the stream open, so it is closed here.
			is.close();
		}
	}

	/**
	 * Replication consumer that simply creates files into a zip output stream.
	 * But most of the class's code is in the baseclass.
	 */
	private static class BaseFileReplicationConsumer implements BaseReplicationConsumer {
		protected final ZipOutputStream zos;
		protected final String namespace;
		/**
		 * Created in startConsuming and shared by every table entry; because it wraps zos, its
		 * writes land in whichever entry is currently open.
		 */
		protected DataOutputStream dos;
		/**
		 * Null when no entry is open; finishTable uses it to decide whether a row count should be
		 * recorded.
		 */
		protected TableDefinition currentTable;
		protected long rowsInCurrentTable;
		/**
		 * Gathers the row counts one table at a time; it is written out only in finishConsuming.
		 */
		protected final Properties metainf = new Properties();

		private BaseFileReplicationConsumer(ZipOutputStream zos, String namespace) {
			this.zos = zos;
			this.namespace = namespace;
		}

		public final void startConsuming() throws Exception {
			// Must run before any other call, because startTable and finishTable flush through
			// dos.
			dos = new DataOutputStream(zos);
		}

		public final void finishConsuming() throws Exception {
			// Closes the last open table so its count reaches meta-inf, then writes meta-inf as
			// the final entry.
			finishTable();
			insertMetaInf();
		}

		public final void startTable(TableDefinition tableDef) throws Exception {
			// Finishing the previous table first records its row count and ends its entry, so a
			// caller can start tables back to back without calling finishTable.
			finishTable();
			currentTable = tableDef;
			zos.putNextEntry(new ZipEntry(namespace + "_" + tableDef.getName()));
		}

		public final void consumeRow(ColumnData[] coldata) throws Exception {
			for (ColumnData coldatum : coldata) {
				coldatum.write(dos);
			}
			rowsInCurrentTable++;
		}

		public final void finishTable() throws Exception {
			// dos is flushed before the entry is closed, so every byte written through it belongs
			// to this entry.
			dos.flush();
			zos.closeEntry();
			// Only a started table records a size. A second finishTable in a row, as in
			// finishConsuming after consumeLastTid, finds currentTable null and records nothing.
			if (currentTable != null) {
				metainf.setProperty(currentTable.getName() + "-size", CJIO.numToString(rowsInCurrentTable));
			}
			currentTable = null;
			rowsInCurrentTable = 0;
		}

		private void insertMetaInf() throws Exception {
			zos.putNextEntry(new ZipEntry(namespace + "_" + "meta-inf"));
			// The version joins the server revision and the database.subversion property with a
			// dot.
			metainf.setProperty("db-version", Core.getServerRevision() + "." + Core.getProperty("database.subversion"));
			metainf.store(zos, null);
			zos.closeEntry();
		}
	}


/* helper methods */

	private static void writeUTFHelper(DataOutputStream dos, String x) throws IOException {
		// Each nullable string is a boolean flag, true for null, followed by writeUTF data only
		// when the string is not null. For example, "ab" becomes false, a two-byte length of 2,
		// then the two bytes. writeUTF throws for strings whose encoded form exceeds 65535 bytes.
		final boolean isNull = x==null;
		dos.writeBoolean(isNull);
		if (!isNull) dos.writeUTF(x);
	}

	/**
	 * Reverses writeUTFHelper: reads the flag, and when it is set returns null without reading
	 * further bytes.
	 */
	private static String readUTFHelper(DataInputStream dis) throws IOException {
		final boolean isNull = dis.readBoolean();
		return isNull ? null : dis.readUTF();
	}

	private FileReplicationHelper() {
	}

}
