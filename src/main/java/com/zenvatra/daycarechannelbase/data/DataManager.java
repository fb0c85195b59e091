/*
 * Opens and versions the app's SQLite database through ORMLite, and hands out one cached DAO per
 * entity table. Android's open helper calls onCreate to build every table in a new database file,
 * and calls onUpgrade to migrate an existing file step by step from its stored version up to
 * DATABASE_VERSION. The DAO getters fill their fields on first use and share them with all later
 * callers. clearData empties every table but keeps the schema and the stored version. The table
 * and column names in the raw ALTER TABLE statements must match the names ORMLite derives from the
 * entity classes and fields.
 */
package com.zenvatra.daycarechannelbase.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.zenvatra.daycarechannelbase.DaycareApplication;
import com.zenvatra.daycarechannelbase.AppSettings;
import com.zenvatra.dcetoiledunord.R;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DataManager extends OrmLiteSqliteOpenHelper {

	/**
	 * Changing this name makes the helper open a different file, so the existing data would be
	 * neither migrated nor cleared.
	 */
	private final static String DATABASE_NAME = "DaycareChannel.db";

    /**
     * Android compares this with the version stored in the file, and a lower stored value triggers
     * onUpgrade with that value as oldVersion. Raising this number needs a new case for the
     * previous value at the end of onUpgrade's switch, because only the cases from oldVersion
     * onward run.
     */
    private final static int DATABASE_VERSION = 12;

    private static final String TAG = DataManager.class.getSimpleName();

	/**
	 * DAO cache with one field per entity table. Each field starts null and is filled by its
	 * getter on the first call. RuntimeExceptionDao rethrows ORMLite's checked SQLException as an
	 * unchecked exception, so callers need no try/catch.
	 */
	private RuntimeExceptionDao<ActivityChildEntity, Integer> activityChildRuntimeDao = null;
    private RuntimeExceptionDao<ActivityEntity, Integer> activityRuntimeDao = null;
	private RuntimeExceptionDao<ChildEntity, Integer> childRuntimeDao = null;
    private RuntimeExceptionDao<ContactEntity, Integer> contactRuntimeDao = null;
    private RuntimeExceptionDao<AlbumEntity, Integer> albumRuntimeDao = null;
    private RuntimeExceptionDao<DailyFormEntity, Integer> dailyFormRuntimeDao = null;
    private RuntimeExceptionDao<MediaEntity, Integer> mediaRuntimeDao = null;
    private RuntimeExceptionDao<RequestEntity, Integer> requestRuntimeDao = null;
    private RuntimeExceptionDao<ClassScheduleActivityEntity, Integer> classScheduleActivityRuntimeDao = null;
    private RuntimeExceptionDao<TextMessageEntity, Integer> textMessageRuntimeDao = null;
    private RuntimeExceptionDao<ChildDeviceMessageEntity, Integer> childDeviceMessageRuntimeDao = null;
    private RuntimeExceptionDao<ChildSubscriptionEntity, Integer> childSubscriptionRuntimeDao = null;
    private RuntimeExceptionDao<PickUpEntity, Integer> pickUpRuntimeDao = null;
    private RuntimeExceptionDao<AccountingProductEntity, Integer> accountingProductRuntimeDao = null;
    private RuntimeExceptionDao<AccountingInvoiceEntity, Integer> accountingInvoiceRuntimeDao = null;
    private RuntimeExceptionDao<AccountingInvoiceProductEntity, Integer> accountingInvoiceProductRuntimeDao = null;
    private RuntimeExceptionDao<ClassScheduleEntity, Integer> classScheduleRuntimeDao = null;
    private RuntimeExceptionDao<ParentMessageEntity, Integer> parentMessageRuntimeDao = null;
    private RuntimeExceptionDao<ParentMessageChildEntity, Integer> parentMessageChildRuntimeDao = null;
    private RuntimeExceptionDao<ParentMessageItemEntity, Integer> parentMessageItemRuntimeDao = null;

    /**
     * Passing R.raw.ormlite_config makes ORMLite take table definitions from that raw resource
     * instead of scanning annotations when it builds a DAO, so the resource has to be regenerated
     * when entity fields change.
     */
    public DataManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
    }

    /**
     * Runs when the file has no schema yet and creates all twenty tables in their current shape,
     * so a new install never passes through onUpgrade. A new entity class therefore needs a
     * createTable call here and also a new onUpgrade case, or one of the two paths will lack its
     * table. A failure is logged and rethrown unchecked, which aborts opening the database.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            Log.i(TAG, "onCreate");
            TableUtils.createTable(connectionSource, ActivityChildEntity.class);
            TableUtils.createTable(connectionSource, ChildEntity.class);
            TableUtils.createTable(connectionSource, ActivityEntity.class);
            TableUtils.createTable(connectionSource, AlbumEntity.class);
            TableUtils.createTable(connectionSource, DailyFormEntity.class);
            TableUtils.createTable(connectionSource, RequestEntity.class);
            TableUtils.createTable(connectionSource, MediaEntity.class);
            TableUtils.createTable(connectionSource, TextMessageEntity.class);
            TableUtils.createTable(connectionSource, ChildDeviceMessageEntity.class);
            TableUtils.createTable(connectionSource, ContactEntity.class);
            TableUtils.createTable(connectionSource, ChildSubscriptionEntity.class);
            TableUtils.createTable(connectionSource, PickUpEntity.class);
            TableUtils.createTable(connectionSource, AccountingProductEntity.class);
            TableUtils.createTable(connectionSource, AccountingInvoiceEntity.class);
            TableUtils.createTable(connectionSource, AccountingInvoiceProductEntity.class);
            TableUtils.createTable(connectionSource, ClassScheduleActivityEntity.class);
            TableUtils.createTable(connectionSource, ClassScheduleEntity.class);
            TableUtils.createTable(connectionSource, ParentMessageItemEntity.class);
            TableUtils.createTable(connectionSource, ParentMessageEntity.class);
            TableUtils.createTable(connectionSource, ParentMessageChildEntity.class);

        } catch (SQLException e) {
            Log.e(TAG, "Can't create database", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Deletes every row from the same twenty tables that onCreate makes, one table at a time and
     * outside any transaction. The schema, the stored version and the cached DAOs are left as they
     * are.
     */
    public void clearData() {
        try {
            Log.i(TAG, "clear Database");
            TableUtils.clearTable(connectionSource, ActivityChildEntity.class);
            TableUtils.clearTable(connectionSource, AlbumEntity.class);
            TableUtils.clearTable(connectionSource, DailyFormEntity.class);
            TableUtils.clearTable(connectionSource, ContactEntity.class);
            TableUtils.clearTable(connectionSource, RequestEntity.class);
            TableUtils.clearTable(connectionSource, MediaEntity.class);
            TableUtils.clearTable(connectionSource, TextMessageEntity.class);
            TableUtils.clearTable(connectionSource, ChildDeviceMessageEntity.class);
            TableUtils.clearTable(connectionSource, ChildSubscriptionEntity.class);
            TableUtils.clearTable(connectionSource, PickUpEntity.class);
            TableUtils.clearTable(connectionSource, AccountingInvoiceProductEntity.class);
            TableUtils.clearTable(connectionSource, ClassScheduleEntity.class);
            TableUtils.clearTable(connectionSource, ParentMessageChildEntity.class);
            TableUtils.clearTable(connectionSource, ParentMessageEntity.class);
            TableUtils.clearTable(connectionSource, ParentMessageItemEntity.class);

            TableUtils.clearTable(connectionSource, AccountingInvoiceEntity.class);
            TableUtils.clearTable(connectionSource, ClassScheduleActivityEntity.class);
            TableUtils.clearTable(connectionSource, AccountingProductEntity.class);
            TableUtils.clearTable(connectionSource, ActivityEntity.class);
            TableUtils.clearTable(connectionSource, ChildEntity.class);
        } catch (SQLException e) {
            // The exception is logged and swallowed, unlike in onCreate. The tables after the
            // failing one keep their rows, and the caller cannot tell a partial clear from a full
            // one.
            Log.e(TAG, "Can't clear database", e);

        }
    }

    /**
     * Example: a file at version 9 runs case 9 (the parent message tables), case 10 (the
     * force-update flag) and case 11 (three MediaEntity columns), and Android then stores version
     * 12. newVersion is never read, and an oldVersion with no matching case changes nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        Log.i(TAG, "onUpgrade");
        // Cases fall through so that every later migration step runs as well.
        switch (oldVersion) {
            // execSQL reports failures as the unchecked android.database.SQLException, which the
            // java.sql.SQLException handlers below do not catch, so a failing ALTER TABLE ends the
            // upgrade. A failing TableUtils call is caught and printed, and the next case still
            // runs.
            case 1:
                // No default is given, so rows that already exist hold NULL in deleted.
                database.execSQL("ALTER TABLE requestentity ADD COLUMN deleted SMALLINT");
            case 2:
                // DEFAULT 1 gives every row that already exists the value 1 in isRead, which reads
                // back as true.
                database.execSQL("ALTER TABLE activityentity ADD COLUMN isRead SMALLINT DEFAULT 1");
                database.execSQL("ALTER TABLE requestentity ADD COLUMN isRead SMALLINT DEFAULT 1");
                database.execSQL("ALTER TABLE dailyformentity ADD COLUMN isRead SMALLINT DEFAULT 1");
                database.execSQL("ALTER TABLE mediaentity ADD COLUMN isRead SMALLINT DEFAULT 1");
                database.execSQL("ALTER TABLE dailyformentity ADD COLUMN title TEXT");
            case 3:
                database.execSQL("ALTER TABLE activityentity ADD COLUMN modifyDate VARCHAR");
                database.execSQL("ALTER TABLE requestentity ADD COLUMN modifyDate VARCHAR");
                database.execSQL("ALTER TABLE dailyformentity ADD COLUMN modifyDate VARCHAR");
                database.execSQL("ALTER TABLE mediaentity ADD COLUMN modifyDate VARCHAR");
                // textmessageentity receives its isRead column in this step, not in case 2 with
                // the other four tables.
                database.execSQL("ALTER TABLE textmessageentity ADD COLUMN isRead SMALLINT DEFAULT 1");
                database.execSQL("ALTER TABLE textmessageentity ADD COLUMN modifyDate VARCHAR");
            case 4:
                database.execSQL("ALTER TABLE activityentity ADD COLUMN link TEXT");
                
            case 5:
                database.execSQL("ALTER TABLE childentity ADD COLUMN birthDay INTEGER");
                database.execSQL("ALTER TABLE childentity ADD COLUMN birthMonth INTEGER");
                database.execSQL("ALTER TABLE childentity ADD COLUMN birthYear INTEGER");
                try {
                    TableUtils.createTable(connectionSource, ContactEntity.class);
                    // TextUtils.isEmpty is true for both null and an empty string, so the copy and
                    // the flag are skipped when no first name is stored.
                    if(!TextUtils.isEmpty(AppSettings.getInstance().getFirstName())) {
                        // The name and relationship held in AppSettings are written onto the
                        // contact returned by DAOManager.getUser(), and the contact is saved
                        // through the application's DataManager.
                        ContactEntity contactEntity = DAOManager.getUser();
                        contactEntity.firstName = AppSettings.getInstance().getFirstName();
                        contactEntity.lastName = AppSettings.getInstance().getLastName();
                        contactEntity.relationship = AppSettings.getInstance().getRelationship();
                        DaycareApplication.getDataManager().getContactEntityDao().update(contactEntity);
                        AppSettings.getInstance().setForceUpdate(true);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            // If either createTable call throws, this case skips its setForceUpdate call, but case
            // 10 still sets the flag later in the same upgrade.
            case 6:
                try {
                    TableUtils.createTable(connectionSource, ChildSubscriptionEntity.class);
                    TableUtils.createTable(connectionSource, PickUpEntity.class);
                    AppSettings.getInstance().setForceUpdate(true);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

            case 7:
                try {
                    // Products and invoices are created before the invoice-product table. All
                    // three are inside one try, so a failure skips the remaining creates in this
                    // case and the flag it sets.
                    TableUtils.createTable(connectionSource, AccountingProductEntity.class);
                    TableUtils.createTable(connectionSource, AccountingInvoiceEntity.class);
                    TableUtils.createTable(connectionSource, AccountingInvoiceProductEntity.class);
                    AppSettings.getInstance().setForceUpdate(true);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

            case 8:
                // SQLite matches table names without regard to case, so ChildEntity names the same
                // table as childentity in case 5.
                database.execSQL("ALTER TABLE ChildEntity ADD COLUMN className TEXT");
                database.execSQL("ALTER TABLE ChildEntity ADD COLUMN classId INT");
                try {
                    TableUtils.createTable(connectionSource, ClassScheduleActivityEntity.class);
                    TableUtils.createTable(connectionSource, ClassScheduleEntity.class);
                    AppSettings.getInstance().setForceUpdate(true);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

            // This step does not set the forceUpdate flag itself. Case 10, which every path through
            // 9 reaches, sets it.
            case 9:
                try {
                    // ParentMessageItemEntity is created first, then ParentMessageEntity, which
                    // refers to it, then ParentMessageChildEntity, which refers to
                    // ParentMessageEntity.
                    TableUtils.createTable(connectionSource, ParentMessageItemEntity.class);
                    TableUtils.createTable(connectionSource, ParentMessageEntity.class);
                    TableUtils.createTable(connectionSource, ParentMessageChildEntity.class);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            // Every upgrade from oldVersion 10 or lower reaches this unguarded call, so the flag
            // ends up set even when an earlier createTable failed before its own setForceUpdate
            // call.
            case 10:
                AppSettings.getInstance().setForceUpdate(true);
                
            case 11:
                // These back MediaEntity's localLink, thumbnail and isDownloading fields. Without
                // them, a database upgraded from version 11 or lower would lack columns that the
                // entity maps.
                database.execSQL("ALTER TABLE MediaEntity ADD COLUMN localLink TEXT");
                database.execSQL("ALTER TABLE MediaEntity ADD COLUMN thumbnail TEXT");
                database.execSQL("ALTER TABLE MediaEntity ADD COLUMN isDownloading SMALLINT");
        }

    }

	/**
	 * Every getter below follows the same pattern: it builds the DAO through ORMLite on the first
	 * call, keeps it in its field, and returns that same object on later calls.
	 */
	public RuntimeExceptionDao<ActivityChildEntity, Integer> getActivityChildEntityDao() {
		if (activityChildRuntimeDao == null) {
			activityChildRuntimeDao = getRuntimeExceptionDao(ActivityChildEntity.class);
		}
		return activityChildRuntimeDao;
	}

    public RuntimeExceptionDao<ActivityEntity, Integer> getActivityEntityDao() {
        if (activityRuntimeDao == null) {
            activityRuntimeDao = getRuntimeExceptionDao(ActivityEntity.class);
        }
        return activityRuntimeDao;
    }

	/**
	 * close() resets this field, so the first call after close builds a fresh DAO.
	 */
	public RuntimeExceptionDao<ChildEntity, Integer> getChildEntityDao() {
		if (childRuntimeDao == null) {
			childRuntimeDao = getRuntimeExceptionDao(ChildEntity.class);
		}
		return childRuntimeDao;
	}

    /**
     * onUpgrade's version 5 step also calls this, through the application's DataManager, to save
     * the migrated user contact.
     */
    public RuntimeExceptionDao<ContactEntity, Integer> getContactEntityDao() {
        if (contactRuntimeDao == null) {
            contactRuntimeDao = getRuntimeExceptionDao(ContactEntity.class);
        }
        return contactRuntimeDao;
    }

    public RuntimeExceptionDao<AlbumEntity, Integer> getAlbumEntityDao() {
        if (albumRuntimeDao == null) {
            albumRuntimeDao = getRuntimeExceptionDao(AlbumEntity.class);
        }
        return albumRuntimeDao;
    }

    public RuntimeExceptionDao<DailyFormEntity, Integer> getDailyFormEntityDao() {
        if (dailyFormRuntimeDao == null) {
            dailyFormRuntimeDao = getRuntimeExceptionDao(DailyFormEntity.class);
        }
        return dailyFormRuntimeDao;
    }

    public RuntimeExceptionDao<MediaEntity, Integer> getMediaEntityDao() {
        if (mediaRuntimeDao == null) {
            mediaRuntimeDao = getRuntimeExceptionDao(MediaEntity.class);
        }
        return mediaRuntimeDao;
    }

    public RuntimeExceptionDao<RequestEntity, Integer> getRequestEntityDao() {
        if (requestRuntimeDao == null) {
            requestRuntimeDao = getRuntimeExceptionDao(RequestEntity.class);
        }
        return requestRuntimeDao;
    }

    public RuntimeExceptionDao<TextMessageEntity, Integer> getTextMessageEntityDao() {
        if (textMessageRuntimeDao == null) {
            textMessageRuntimeDao = getRuntimeExceptionDao(TextMessageEntity.class);
        }
        return textMessageRuntimeDao;
    }

    public RuntimeExceptionDao<ChildDeviceMessageEntity, Integer> getChildDeviceMessageEntityDao() {
        if (childDeviceMessageRuntimeDao == null) {
            childDeviceMessageRuntimeDao = getRuntimeExceptionDao(ChildDeviceMessageEntity.class);
        }
        return childDeviceMessageRuntimeDao;
    }

    public RuntimeExceptionDao<ChildSubscriptionEntity, Integer> getChildSubscriptionEntityDao() {
        if (childSubscriptionRuntimeDao == null) {
            childSubscriptionRuntimeDao = getRuntimeExceptionDao(ChildSubscriptionEntity.class);
        }
        return childSubscriptionRuntimeDao;
    }

    public RuntimeExceptionDao<PickUpEntity, Integer> getPickUpEntityDao() {
        if (pickUpRuntimeDao == null) {
            pickUpRuntimeDao = getRuntimeExceptionDao(PickUpEntity.class);
        }
        return pickUpRuntimeDao;
    }

    public RuntimeExceptionDao<AccountingProductEntity, Integer> getAccountingProductEntityDao() {
        if (accountingProductRuntimeDao == null) {
            accountingProductRuntimeDao = getRuntimeExceptionDao(AccountingProductEntity.class);
        }
        return accountingProductRuntimeDao;
    }

    public RuntimeExceptionDao<AccountingInvoiceEntity, Integer> getAccountingInvoiceEntityDao() {
        if (accountingInvoiceRuntimeDao == null) {
            accountingInvoiceRuntimeDao = getRuntimeExceptionDao(AccountingInvoiceEntity.class);
        }
        return accountingInvoiceRuntimeDao;
    }

    public RuntimeExceptionDao<AccountingInvoiceProductEntity, Integer> getAccountingInvoiceProductEntityDao() {
        if (accountingInvoiceProductRuntimeDao == null) {
            accountingInvoiceProductRuntimeDao = getRuntimeExceptionDao(AccountingInvoiceProductEntity.class);
        }
        return accountingInvoiceProductRuntimeDao;
    }

    public RuntimeExceptionDao<ClassScheduleActivityEntity, Integer> getClassScheduleActivityEntityDao() {
        if (classScheduleActivityRuntimeDao == null) {
            classScheduleActivityRuntimeDao = getRuntimeExceptionDao(ClassScheduleActivityEntity.class);
        }
        return classScheduleActivityRuntimeDao;
    }

    public RuntimeExceptionDao<ClassScheduleEntity, Integer> getClassScheduleEntityDao() {
        if (classScheduleRuntimeDao == null) {
            classScheduleRuntimeDao = getRuntimeExceptionDao(ClassScheduleEntity.class);
        }
        return classScheduleRuntimeDao;
    }

    public RuntimeExceptionDao<ParentMessageItemEntity, Integer> getParentMessageItemEntityDao() {
        if (parentMessageItemRuntimeDao == null) {
            parentMessageItemRuntimeDao = getRuntimeExceptionDao(ParentMessageItemEntity.class);
        }
        return parentMessageItemRuntimeDao;
    }

    public RuntimeExceptionDao<ParentMessageChildEntity, Integer> getParentMessageChildEntityDao() {
        if (parentMessageChildRuntimeDao == null) {
            parentMessageChildRuntimeDao = getRuntimeExceptionDao(ParentMessageChildEntity.class);
        }
        return parentMessageChildRuntimeDao;
    }

    public RuntimeExceptionDao<ParentMessageEntity, Integer> getParentMessageEntityDao() {
        if (parentMessageRuntimeDao == null) {
            parentMessageRuntimeDao = getRuntimeExceptionDao(ParentMessageEntity.class);
        }
        return parentMessageRuntimeDao;
    }

    /**
	 * Close the database connections and clear the cached child DAO.
	 */
    @Override
	public void close() {
		super.close();
		// Only this field is reset, and the other getters keep returning the DAOs they cached
		// before close.
		childRuntimeDao = null;
	}

}
