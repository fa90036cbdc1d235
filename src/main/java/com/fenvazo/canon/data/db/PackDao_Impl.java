/*
 * Stores and reads two SQLite tables through Room: pack_text holds text rows tagged with a workId
 * and a gen, and installed_work holds one record per work, keyed by workId in its UPDATE. The
 * blocking write methods (insert, the four deletes, upsert) each run in their own transaction on
 * the calling thread. Reads come in three forms: blocking lookups, one-shot suspend queries that
 * run through CoroutinesRoom.execute, and Flows that re-run their query whenever installed_work is
 * written. Search joins the tables so that a text row counts only when its gen equals the gen
 * stored for its work in installed_work. The delete-by-gen methods let a caller drop text rows for
 * one gen or for every gen but one.
 */
package com.fenvazo.canon.data.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.EntityUpsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Implements PackDao on one RoomDatabase. Insert, delete and upsert statements are compiled lazily
 * and reused across calls, while each SELECT acquires a pooled RoomSQLiteQuery per call.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PackDao_Impl implements PackDao {
  // Database that every statement, cursor and transaction in this class runs against. Each
  // blocking method opens and closes its own transaction on it.
  private final RoomDatabase __db;

  // Builds the pack_text INSERT and binds one entity per row. The insert call reuses a single
  // compiled statement for a whole list.
  private final EntityInsertionAdapter<PackTextEntity> __insertionAdapterOfPackTextEntity;

  // Shared DELETE statements: acquire() hands out one compiled statement, and release() must
  // follow so later calls can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteInstalledSync;

  private final SharedSQLiteStatement __preparedStmtOfDeleteOtherGensSync;

  private final SharedSQLiteStatement __preparedStmtOfDeleteGenSync;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllTextSync;

  // Upsert for installed_work: it first tries the plain INSERT and, when that fails on a
  // unique-key conflict, runs the UPDATE keyed by workId instead.
  private final EntityUpsertionAdapter<InstalledWorkEntity> __upsertionAdapterOfInstalledWorkEntity;

  public PackDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPackTextEntity = new EntityInsertionAdapter<PackTextEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT makes a conflicting row throw and undo that statement. nullif(?, 0) stores a
        // rowId of 0 as NULL, so 0 means no id was given, while a rowId of 7 is bound as 7.
        return "INSERT OR ABORT INTO `pack_text` (`rowId`,`workId`,`gen`,`juan`,`block`,`firstLb`,`lbMap`,`norm`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PackTextEntity entity) {
        // Parameter indexes 1 to 8 follow the column list above, so adding a column means changing
        // both the list and these indexes together.
        statement.bindLong(1, entity.getRowId());
        statement.bindString(2, entity.getWorkId());
        statement.bindString(3, entity.getGen());
        statement.bindLong(4, entity.getJuan());
        statement.bindLong(5, entity.getBlock());
        // firstLb is the only column here that may be null. A null has to go through bindNull
        // because bindString rejects null.
        if (entity.getFirstLb() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getFirstLb());
        }
        // lbMap and norm are bound with bindString and so have to be non-null.
        statement.bindString(7, entity.getLbMap());
        statement.bindString(8, entity.getNorm());
      }
    };
    this.__preparedStmtOfDeleteInstalledSync = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM installed_work WHERE workId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteOtherGensSync = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Keeps only the given gen for a work. Example: rows with gens A, B and C and keep = B
        // leave only the B rows.
        final String _query = "DELETE FROM pack_text WHERE workId = ? AND gen != ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteGenSync = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM pack_text WHERE workId = ? AND gen = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllTextSync = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM pack_text WHERE workId = ?";
        return _query;
      }
    };
    // Combines an insert adapter and an update adapter. Both bind the same nine values in the same
    // order.
    this.__upsertionAdapterOfInstalledWorkEntity = new EntityUpsertionAdapter<InstalledWorkEntity>(new EntityInsertionAdapter<InstalledWorkEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Plain INSERT with no conflict clause, so an existing workId raises the constraint error
        // that makes the upsert switch to the UPDATE below.
        return "INSERT INTO `installed_work` (`workId`,`gen`,`dataVersion`,`title`,`byline`,`packBytes`,`diskBytes`,`juans`,`installedAt`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final InstalledWorkEntity entity) {
        statement.bindString(1, entity.getWorkId());
        statement.bindString(2, entity.getGen());
        statement.bindString(3, entity.getDataVersion());
        statement.bindString(4, entity.getTitle());
        statement.bindString(5, entity.getByline());
        statement.bindLong(6, entity.getPackBytes());
        statement.bindLong(7, entity.getDiskBytes());
        statement.bindString(8, entity.getJuans());
        statement.bindLong(9, entity.getInstalledAt());
      }
    }, new EntityDeletionOrUpdateAdapter<InstalledWorkEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Rewrites every column of the row whose workId matches. The tenth parameter is the WHERE
        // key.
        return "UPDATE `installed_work` SET `workId` = ?,`gen` = ?,`dataVersion` = ?,`title` = ?,`byline` = ?,`packBytes` = ?,`diskBytes` = ?,`juans` = ?,`installedAt` = ? WHERE `workId` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final InstalledWorkEntity entity) {
        statement.bindString(1, entity.getWorkId());
        statement.bindString(2, entity.getGen());
        statement.bindString(3, entity.getDataVersion());
        statement.bindString(4, entity.getTitle());
        statement.bindString(5, entity.getByline());
        statement.bindLong(6, entity.getPackBytes());
        statement.bindLong(7, entity.getDiskBytes());
        statement.bindString(8, entity.getJuans());
        statement.bindLong(9, entity.getInstalledAt());
        // The WHERE key uses the same workId as parameter 1, so the key column is set to the value
        // it already has.
        statement.bindString(10, entity.getWorkId());
      }
    });
  }

  // Inserts the whole list in one transaction. If any row aborts, the exception skips
  // setTransactionSuccessful, and none of the batch is kept. An empty list commits nothing.
  @Override
  public void insertTextSync(@NonNull final List<PackTextEntity> rows) {
    // Throws when a blocking call is made from a suspending Room transaction's context on a thread
    // that is not inside that transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPackTextEntity.insert(rows);
      // Only this mark makes endTransaction commit. Any exception thrown earlier leaves it unset,
      // and endTransaction then rolls back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Removes the installed_work record for id. An id with no record deletes zero rows without
  // error, and the affected-row count is discarded.
  @Override
  public void deleteInstalledSync(@NonNull final String id) {
    __db.assertNotSuspendingTransaction();
    // The statement is bound before the try blocks, and the outer finally returns it to the shared
    // slot even when the delete or the transaction throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteInstalledSync.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteInstalledSync.release(_stmt);
    }
  }

  // Deletes every pack_text row of work id whose gen differs from keep. It runs in its own
  // transaction, and the statement is released the same way as in deleteInstalledSync.
  @Override
  public void deleteOtherGensSync(@NonNull final String id, @NonNull final String keep) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOtherGensSync.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, id);
    _argIndex = 2;
    _stmt.bindString(_argIndex, keep);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteOtherGensSync.release(_stmt);
    }
  }

  // Deletes only the pack_text rows of work id whose gen equals gen. Text for other gens of the
  // same work stays.
  @Override
  public void deleteGenSync(@NonNull final String id, @NonNull final String gen) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteGenSync.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, id);
    _argIndex = 2;
    _stmt.bindString(_argIndex, gen);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteGenSync.release(_stmt);
    }
  }

  // Deletes the pack_text rows of work id for every gen. It does not touch installed_work, which
  // has its own delete.
  @Override
  public void deleteAllTextSync(@NonNull final String id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllTextSync.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteAllTextSync.release(_stmt);
    }
  }

  // Inserts the record, or overwrites the existing record with the same workId, inside one
  // transaction.
  @Override
  public void putInstalledSync(@NonNull final InstalledWorkEntity e) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __upsertionAdapterOfInstalledWorkEntity.upsert(e);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Emits every installed_work row with the largest installedAt first, and re-queries whenever
  // installed_work changes. Writes to pack_text alone do not trigger a new emission.
  @Override
  @NonNull
  public Flow<List<InstalledWorkEntity>> installedFlow() {
    final String _sql = "SELECT * FROM installed_work ORDER BY installedAt DESC";
    // One query object serves every emission of the Flow, so it cannot be released inside call().
    // It is released in finalize() instead.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"installed_work"}, new Callable<List<InstalledWorkEntity>>() {
      @Override
      @NonNull
      public List<InstalledWorkEntity> call() throws Exception {
        // Passing false asks for the cursor as returned, without copying it. Passing null means no
        // cancellation signal for each re-query.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per query. A missing column throws instead
          // of reading the wrong field.
          final int _cursorIndexOfWorkId = CursorUtil.getColumnIndexOrThrow(_cursor, "workId");
          final int _cursorIndexOfGen = CursorUtil.getColumnIndexOrThrow(_cursor, "gen");
          final int _cursorIndexOfDataVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "dataVersion");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfByline = CursorUtil.getColumnIndexOrThrow(_cursor, "byline");
          final int _cursorIndexOfPackBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "packBytes");
          final int _cursorIndexOfDiskBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "diskBytes");
          final int _cursorIndexOfJuans = CursorUtil.getColumnIndexOrThrow(_cursor, "juans");
          final int _cursorIndexOfInstalledAt = CursorUtil.getColumnIndexOrThrow(_cursor, "installedAt");
          // Pre-sizes the list to the row count, so a table with no rows yields an empty list
          // rather than null.
          final List<InstalledWorkEntity> _result = new ArrayList<InstalledWorkEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final InstalledWorkEntity _item;
            final String _tmpWorkId;
            _tmpWorkId = _cursor.getString(_cursorIndexOfWorkId);
            final String _tmpGen;
            _tmpGen = _cursor.getString(_cursorIndexOfGen);
            final String _tmpDataVersion;
            _tmpDataVersion = _cursor.getString(_cursorIndexOfDataVersion);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpByline;
            _tmpByline = _cursor.getString(_cursorIndexOfByline);
            final long _tmpPackBytes;
            _tmpPackBytes = _cursor.getLong(_cursorIndexOfPackBytes);
            final long _tmpDiskBytes;
            _tmpDiskBytes = _cursor.getLong(_cursorIndexOfDiskBytes);
            final String _tmpJuans;
            _tmpJuans = _cursor.getString(_cursorIndexOfJuans);
            final long _tmpInstalledAt;
            _tmpInstalledAt = _cursor.getLong(_cursorIndexOfInstalledAt);
            _item = new InstalledWorkEntity(_tmpWorkId,_tmpGen,_tmpDataVersion,_tmpTitle,_tmpByline,_tmpPackBytes,_tmpDiskBytes,_tmpJuans,_tmpInstalledAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Returns the pooled query only when the callable is garbage-collected, because the Flow may
      // run it again at any time before that.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Emits the record for one workId, and re-emits on any write to installed_work. It emits null
  // while no record exists, for example after deleteInstalledSync.
  @Override
  @NonNull
  public Flow<InstalledWorkEntity> installedFlow(@NonNull final String id) {
    final String _sql = "SELECT * FROM installed_work WHERE workId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"installed_work"}, new Callable<InstalledWorkEntity>() {
      @Override
      @Nullable
      public InstalledWorkEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWorkId = CursorUtil.getColumnIndexOrThrow(_cursor, "workId");
          final int _cursorIndexOfGen = CursorUtil.getColumnIndexOrThrow(_cursor, "gen");
          final int _cursorIndexOfDataVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "dataVersion");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfByline = CursorUtil.getColumnIndexOrThrow(_cursor, "byline");
          final int _cursorIndexOfPackBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "packBytes");
          final int _cursorIndexOfDiskBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "diskBytes");
          final int _cursorIndexOfJuans = CursorUtil.getColumnIndexOrThrow(_cursor, "juans");
          final int _cursorIndexOfInstalledAt = CursorUtil.getColumnIndexOrThrow(_cursor, "installedAt");
          final InstalledWorkEntity _result;
          // Only the first row is read. With no row the result is null, which the @Nullable return
          // allows.
          if (_cursor.moveToFirst()) {
            final String _tmpWorkId;
            _tmpWorkId = _cursor.getString(_cursorIndexOfWorkId);
            final String _tmpGen;
            _tmpGen = _cursor.getString(_cursorIndexOfGen);
            final String _tmpDataVersion;
            _tmpDataVersion = _cursor.getString(_cursorIndexOfDataVersion);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpByline;
            _tmpByline = _cursor.getString(_cursorIndexOfByline);
            final long _tmpPackBytes;
            _tmpPackBytes = _cursor.getLong(_cursorIndexOfPackBytes);
            final long _tmpDiskBytes;
            _tmpDiskBytes = _cursor.getLong(_cursorIndexOfDiskBytes);
            final String _tmpJuans;
            _tmpJuans = _cursor.getString(_cursorIndexOfJuans);
            final long _tmpInstalledAt;
            _tmpInstalledAt = _cursor.getLong(_cursorIndexOfInstalledAt);
            _result = new InstalledWorkEntity(_tmpWorkId,_tmpGen,_tmpDataVersion,_tmpTitle,_tmpByline,_tmpPackBytes,_tmpDiskBytes,_tmpJuans,_tmpInstalledAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // One-shot suspend read of all installed_work rows in no set order. The false argument means it
  // does not run in a transaction. The cancellation signal lets cancelling the coroutine interrupt
  // the query.
  @Override
  @Nullable
  public Object installed(@NonNull final Continuation<? super List<InstalledWorkEntity>> $completion) {
    final String _sql = "SELECT * FROM installed_work";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<InstalledWorkEntity>>() {
      @Override
      @NonNull
      public List<InstalledWorkEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWorkId = CursorUtil.getColumnIndexOrThrow(_cursor, "workId");
          final int _cursorIndexOfGen = CursorUtil.getColumnIndexOrThrow(_cursor, "gen");
          final int _cursorIndexOfDataVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "dataVersion");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfByline = CursorUtil.getColumnIndexOrThrow(_cursor, "byline");
          final int _cursorIndexOfPackBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "packBytes");
          final int _cursorIndexOfDiskBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "diskBytes");
          final int _cursorIndexOfJuans = CursorUtil.getColumnIndexOrThrow(_cursor, "juans");
          final int _cursorIndexOfInstalledAt = CursorUtil.getColumnIndexOrThrow(_cursor, "installedAt");
          final List<InstalledWorkEntity> _result = new ArrayList<InstalledWorkEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final InstalledWorkEntity _item;
            final String _tmpWorkId;
            _tmpWorkId = _cursor.getString(_cursorIndexOfWorkId);
            final String _tmpGen;
            _tmpGen = _cursor.getString(_cursorIndexOfGen);
            final String _tmpDataVersion;
            _tmpDataVersion = _cursor.getString(_cursorIndexOfDataVersion);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpByline;
            _tmpByline = _cursor.getString(_cursorIndexOfByline);
            final long _tmpPackBytes;
            _tmpPackBytes = _cursor.getLong(_cursorIndexOfPackBytes);
            final long _tmpDiskBytes;
            _tmpDiskBytes = _cursor.getLong(_cursorIndexOfDiskBytes);
            final String _tmpJuans;
            _tmpJuans = _cursor.getString(_cursorIndexOfJuans);
            final long _tmpInstalledAt;
            _tmpInstalledAt = _cursor.getLong(_cursorIndexOfInstalledAt);
            _item = new InstalledWorkEntity(_tmpWorkId,_tmpGen,_tmpDataVersion,_tmpTitle,_tmpByline,_tmpPackBytes,_tmpDiskBytes,_tmpJuans,_tmpInstalledAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // This query runs once, so it goes back to the pool right after the cursor closes,
          // unlike the Flow versions that release in finalize().
          _statement.release();
        }
      }
    }, $completion);
  }

  // One-shot suspend lookup by workId. It resumes with null when no record matches.
  @Override
  @Nullable
  public Object installed(@NonNull final String id,
      @NonNull final Continuation<? super InstalledWorkEntity> $completion) {
    final String _sql = "SELECT * FROM installed_work WHERE workId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<InstalledWorkEntity>() {
      @Override
      @Nullable
      public InstalledWorkEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWorkId = CursorUtil.getColumnIndexOrThrow(_cursor, "workId");
          final int _cursorIndexOfGen = CursorUtil.getColumnIndexOrThrow(_cursor, "gen");
          final int _cursorIndexOfDataVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "dataVersion");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfByline = CursorUtil.getColumnIndexOrThrow(_cursor, "byline");
          final int _cursorIndexOfPackBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "packBytes");
          final int _cursorIndexOfDiskBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "diskBytes");
          final int _cursorIndexOfJuans = CursorUtil.getColumnIndexOrThrow(_cursor, "juans");
          final int _cursorIndexOfInstalledAt = CursorUtil.getColumnIndexOrThrow(_cursor, "installedAt");
          final InstalledWorkEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpWorkId;
            _tmpWorkId = _cursor.getString(_cursorIndexOfWorkId);
            final String _tmpGen;
            _tmpGen = _cursor.getString(_cursorIndexOfGen);
            final String _tmpDataVersion;
            _tmpDataVersion = _cursor.getString(_cursorIndexOfDataVersion);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpByline;
            _tmpByline = _cursor.getString(_cursorIndexOfByline);
            final long _tmpPackBytes;
            _tmpPackBytes = _cursor.getLong(_cursorIndexOfPackBytes);
            final long _tmpDiskBytes;
            _tmpDiskBytes = _cursor.getLong(_cursorIndexOfDiskBytes);
            final String _tmpJuans;
            _tmpJuans = _cursor.getString(_cursorIndexOfJuans);
            final long _tmpInstalledAt;
            _tmpInstalledAt = _cursor.getLong(_cursorIndexOfInstalledAt);
            _result = new InstalledWorkEntity(_tmpWorkId,_tmpGen,_tmpDataVersion,_tmpTitle,_tmpByline,_tmpPackBytes,_tmpDiskBytes,_tmpJuans,_tmpInstalledAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Blocking lookup by workId on the caller's thread. It returns null when absent and releases the
  // query in finally.
  @Override
  @Nullable
  public InstalledWorkEntity installedSync(@NonNull final String id) {
    final String _sql = "SELECT * FROM installed_work WHERE workId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfWorkId = CursorUtil.getColumnIndexOrThrow(_cursor, "workId");
      final int _cursorIndexOfGen = CursorUtil.getColumnIndexOrThrow(_cursor, "gen");
      final int _cursorIndexOfDataVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "dataVersion");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfByline = CursorUtil.getColumnIndexOrThrow(_cursor, "byline");
      final int _cursorIndexOfPackBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "packBytes");
      final int _cursorIndexOfDiskBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "diskBytes");
      final int _cursorIndexOfJuans = CursorUtil.getColumnIndexOrThrow(_cursor, "juans");
      final int _cursorIndexOfInstalledAt = CursorUtil.getColumnIndexOrThrow(_cursor, "installedAt");
      final InstalledWorkEntity _result;
      if (_cursor.moveToFirst()) {
        final String _tmpWorkId;
        _tmpWorkId = _cursor.getString(_cursorIndexOfWorkId);
        final String _tmpGen;
        _tmpGen = _cursor.getString(_cursorIndexOfGen);
        final String _tmpDataVersion;
        _tmpDataVersion = _cursor.getString(_cursorIndexOfDataVersion);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final String _tmpByline;
        _tmpByline = _cursor.getString(_cursorIndexOfByline);
        final long _tmpPackBytes;
        _tmpPackBytes = _cursor.getLong(_cursorIndexOfPackBytes);
        final long _tmpDiskBytes;
        _tmpDiskBytes = _cursor.getLong(_cursorIndexOfDiskBytes);
        final String _tmpJuans;
        _tmpJuans = _cursor.getString(_cursorIndexOfJuans);
        final long _tmpInstalledAt;
        _tmpInstalledAt = _cursor.getLong(_cursorIndexOfInstalledAt);
        _result = new InstalledWorkEntity(_tmpWorkId,_tmpGen,_tmpDataVersion,_tmpTitle,_tmpByline,_tmpPackBytes,_tmpDiskBytes,_tmpJuans,_tmpInstalledAt);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Pages through text rows whose norm matches a LIKE pattern that uses backslash as the escape
  // character. The pattern is bound as given, so the caller supplies the % wildcards and escapes
  // any literal %, _ or backslash. Example: finding the text 50% needs the pattern %50\%%.
  @Override
  @Nullable
  public Object search(@NonNull final String pattern, final int limit, final int offset,
      @NonNull final Continuation<? super List<TextRowTuple>> $completion) {
    // The JOIN drops rows whose gen is not the one recorded in installed_work, and it drops works
    // with no record at all. Results are ordered by newest install first, then by rowId within a
    // work. Example: with limit 20 and offset 40, rows 41 to 60 are returned. In SQLite a negative
    // limit means no upper bound.
    final String _sql = "SELECT t.workId, t.juan, t.firstLb, t.lbMap, t.norm FROM pack_text t\n           JOIN installed_work w ON w.workId = t.workId AND w.gen = t.gen\n           WHERE t.norm LIKE ? ESCAPE '\\' ORDER BY w.installedAt DESC, t.rowId LIMIT ? OFFSET ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, pattern);
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    _argIndex = 3;
    _statement.bindLong(_argIndex, offset);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<TextRowTuple>>() {
      @Override
      @NonNull
      public List<TextRowTuple> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are read by position 0 to 4, matching the SELECT list order. Reordering that
          // list means changing these indexes too.
          final List<TextRowTuple> _result = new ArrayList<TextRowTuple>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final TextRowTuple _item;
            final String _tmpWorkId;
            _tmpWorkId = _cursor.getString(0);
            final int _tmpJuan;
            _tmpJuan = _cursor.getInt(1);
            final String _tmpFirstLb;
            // firstLb may be NULL in pack_text, so it is checked before reading. The other four
            // columns are read directly.
            if (_cursor.isNull(2)) {
              _tmpFirstLb = null;
            } else {
              _tmpFirstLb = _cursor.getString(2);
            }
            final String _tmpLbMap;
            _tmpLbMap = _cursor.getString(3);
            final String _tmpNorm;
            _tmpNorm = _cursor.getString(4);
            _item = new TextRowTuple(_tmpWorkId,_tmpJuan,_tmpFirstLb,_tmpLbMap,_tmpNorm);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // No type converters are needed, because every column is read and written as a String or a
  // number directly.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
