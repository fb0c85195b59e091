package com.zenvatra.daycarechannelbase.data;

import android.text.TextUtils;
import android.util.Log;

import com.zenvatra.daycarechannelbase.AppSettings;
import com.zenvatra.daycarechannelbase.AppUtils;
import com.zenvatra.daycarechannelbase.DaycareApplication;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Static helpers over the ORMLite DAOs from DaycareApplication.getDataManager(). Upserts match on
 * server ids, while lookups by "id" use the local primary key.
 */
public class DAOManager {

    private static String TAG = DAOManager.class.getSimpleName();

    /**
     * Upsert keyed on the server activityId, not the local primary key. An existing row gets every
     * listed field copied over. It is marked unread only when a non-null modifyDate differs from
     * the stored one.
     */
    public static void addUpdateActivity(ActivityEntity activity) throws SQLException
    {
        RuntimeExceptionDao<ActivityEntity, Integer> dao = DaycareApplication.getDataManager().getActivityEntityDao();
        RuntimeExceptionDao<ActivityChildEntity, Integer> childDao = DaycareApplication.getDataManager().getActivityChildEntityDao();

        ActivityEntity activityInDB = dao.queryBuilder()
                .where().eq("activityId", activity.activityId)
                .queryForFirst();

        if(activityInDB != null)
        {
            activityInDB.activityDate = activity.activityDate;
            activityInDB.arrivalDate = activity.arrivalDate;
            activityInDB.cancelationText = activity.cancelationText;
            activityInDB.childrenAttending = activity.childrenAttending;
            activityInDB.childrenNeeded = activity.childrenNeeded;
            activityInDB.departureDate = activity.departureDate;
            activityInDB.description = activity.description;
            activityInDB.equipment = activity.equipment;
            activityInDB.activityType = activity.activityType;
            activityInDB.activityTypeLink = activity.activityTypeLink;
            activityInDB.fee = activity.fee;
            activityInDB.deleted = activity.deleted;
            activityInDB.isCanceled = activity.isCanceled;
            activityInDB.name = activity.name;
            activityInDB.link = activity.link;
            activityInDB.registrationDate = activity.registrationDate;

            if(activity.modifyDate != null && !activity.modifyDate.equals(activityInDB.modifyDate)) {
                activityInDB.isRead = false;
            }
            activityInDB.modifyDate = activity.modifyDate;

            dao.update(activityInDB);

        }
        else
        {
            dao.create(activity);
            activityInDB = activity;
        }

        // Every existing child link of the stored activity is deleted and rebuilt from
        // childrenMap. An empty childrenMap therefore leaves the activity with no child links. On
        // a fresh insert this walks the incoming object's own collection instead.
        if(activityInDB.childrenActivities != null)
        {
            for (ActivityChildEntity activityChildEntity: activityInDB.childrenActivities)
            {
                childDao.delete(activityChildEntity);
            }
        }

        for (ActivityChildEntity activityChildEntity: activity.childrenMap)
        {
            // Each link is inserted first, then given its child and activity and updated, costing
            // two writes per link. getChild creates a placeholder child if the id is unknown, so
            // the child reference is never null.
            childDao.create(activityChildEntity);
            activityChildEntity.child = getChild(activityChildEntity.childId);
            activityChildEntity.activity = activityInDB;
            childDao.update(activityChildEntity);
        }
    }

    /**
     * Counts and lists child links, so an unread activity shared by two children appears twice.
     * Only links not deleted, on activities neither deleted nor read, are included.
     */
    public static QueryBuilder<ActivityChildEntity, Integer> getUnreadActivitiesQuery() throws SQLException
    {
        QueryBuilder<ActivityEntity, Integer> activityQuery = DaycareApplication.getDataManager().getActivityEntityDao().queryBuilder();
        Where<ActivityEntity, Integer> activityWhere = activityQuery.where();
        activityWhere.eq("deleted", false)
            .and()
            .eq("isRead", false);

        QueryBuilder<ActivityChildEntity, Integer> activityChildQuery = DaycareApplication.getDataManager().getActivityChildEntityDao().queryBuilder();
        Where<ActivityChildEntity, Integer> activityChildWhere = activityChildQuery.where();
        activityChildWhere.eq("deleted", false);
        // An inner join, so links whose activity fails the activity filter are dropped.
        activityChildQuery.join(activityQuery);
        return activityChildQuery;
    }

    public static boolean hasUnreadActivities() throws SQLException {
        QueryBuilder<ActivityChildEntity, Integer> query = getUnreadActivitiesQuery();
        long count = query.countOf();
        return count > 0 ? true : false;
    }

    /**
     * Only isRead is tested; the deleted flag plays no part in this count.
     */
    public static QueryBuilder<TextMessageEntity, Integer> getUnreadMessagesQuery() throws SQLException
    {
        QueryBuilder<TextMessageEntity, Integer> query = DaycareApplication.getDataManager().getTextMessageEntityDao().queryBuilder();
        Where<TextMessageEntity, Integer> where = query.where();
        where.eq("isRead", false);

        return query;
    }
    public static boolean hasUnreadMessages() throws SQLException {
        QueryBuilder<TextMessageEntity, Integer> query = getUnreadMessagesQuery();
        long count = query.countOf();
        return count > 0 ? true : false;
    }

    public static QueryBuilder<RequestEntity, Integer> getUnreadRequestsQuery() throws SQLException
    {
        QueryBuilder<RequestEntity, Integer> query = DaycareApplication.getDataManager().getRequestEntityDao().queryBuilder();
        Where<RequestEntity, Integer> where = query.where();
        where.eq("deleted", false)
            .and()
            .eq("isRead", false);

        return query;
    }
    public static boolean hasUnreadRequests() throws SQLException {
        QueryBuilder<RequestEntity, Integer> query = getUnreadRequestsQuery();
        long count = query.countOf();
        return count > 0 ? true : false;
    }

    public static QueryBuilder<MediaEntity, Integer> getUnreadMediasQuery() throws SQLException
    {
        QueryBuilder<MediaEntity, Integer> query = DaycareApplication.getDataManager().getMediaEntityDao().queryBuilder();
        // ORMLite's and(...) combines the clauses just pushed onto this Where, giving deleted =
        // false AND isRead = false AND (Image OR Video). Other media types never count as unread.
        Where<MediaEntity, Integer> where = query.where();
        where.and(
                where.eq("deleted", false),
                where.eq("isRead", false),
                where.or(
                        where.eq("mediaType", "Image"),
                        where.eq("mediaType", "Video")
                )
        );

        return query;
    }
    public static boolean hasUnreadMedias() throws SQLException
    {
        QueryBuilder<MediaEntity, Integer> query = getUnreadMediasQuery();
        long count = query.countOf();

        return count > 0 ? true : false;
    }

    public static QueryBuilder<PickUpEntity, Integer> getUnreadPickupsQuery() throws SQLException
    {
        QueryBuilder<PickUpEntity, Integer> query = DaycareApplication.getDataManager().getPickUpEntityDao().queryBuilder();

        Where<PickUpEntity, Integer> where = query.where();
        where.eq("deleted", false)
            .and()
            .eq("isRead", false);

        return query;
    }

    public static boolean hasUnreadPickups() throws SQLException
    {
        QueryBuilder<PickUpEntity, Integer> query = getUnreadPickupsQuery();
        long count = query.countOf();

        return count > 0 ? true : false;
    }

    public static QueryBuilder<AccountingInvoiceEntity, Integer> getUnreadInvoicesQuery() throws SQLException
    {
        // The framework id is read when the query is built. Invoices stored under any other
        // framework never count.
        int currentFrameworkId = AppSettings.getInstance().getFrameworkId();
        QueryBuilder<AccountingInvoiceEntity, Integer> query = DaycareApplication.getDataManager().getAccountingInvoiceEntityDao().queryBuilder();

        Where<AccountingInvoiceEntity, Integer> where = query.where();
        where.eq("deleted", false)
                .and()
                .eq("frameworkId", currentFrameworkId)
                .and()
                .eq("isRead", false);

        return query;
    }

    public static boolean hasUnreadInvoices() throws SQLException
    {
        QueryBuilder<AccountingInvoiceEntity, Integer> query = getUnreadInvoicesQuery();
        long count = query.countOf();

        return count > 0 ? true : false;
    }

    /**
     * The query runs on a fresh thread when it starts, not when this is called. Items are updated
     * one by one, so after a failure part-way those already written stay read. Badges refresh only
     * if something changed.
     */
    public static void setMediasRead() {
        new Thread(){
           public void run(){
               try {
                   QueryBuilder<MediaEntity, Integer> query = getUnreadMediasQuery();
                   List<MediaEntity> items = query.query();

                   for (MediaEntity item : items) {
                       item.isRead = true;
                       DaycareApplication.getDataManager().getMediaEntityDao().update(item);
                   }

                   if (items.size() > 0) AppUtils.refreshBadges();
               } catch(Exception e){
                   // Catches Exception because RuntimeExceptionDao reports database errors as
                   // runtime exceptions, while the query builder throws SQLException.
                   Log.e(TAG, "error setting Media read.", e);
               }
           }
        }.start();
    }

    public static void setRequestsRead() {
        new Thread(){
            @Override
            public void run() {
                try {
                    QueryBuilder<RequestEntity, Integer> query = getUnreadRequestsQuery();
                    List<RequestEntity> items = query.query();

                    for (RequestEntity item : items) {
                        item.isRead = true;
                        DaycareApplication.getDataManager().getRequestEntityDao().update(item);
                    }

                    if (items.size() > 0) AppUtils.refreshBadges();
                } catch (Exception e) {
                    Log.e(TAG, "error setting Requests read.", e);
                }
            }
        }.start();
    }

    public static void setMessagesRead() {
        new Thread(){
            @Override
            public void run() {
                try {
                    QueryBuilder<TextMessageEntity, Integer> query = getUnreadMessagesQuery();
                    List<TextMessageEntity> items = query.query();

                    for (TextMessageEntity item : items) {
                        item.isRead = true;
                        DaycareApplication.getDataManager().getTextMessageEntityDao().update(item);
                    }

                    if (items.size() > 0) AppUtils.refreshBadges();
                } catch (Exception e) {
                    Log.e(TAG, "error setting Messages read.", e);
                }
            }
        }.start();
    }

    public static void setActivitiesRead() {
        new Thread(){
            @Override
            public void run() {
                try {
                    QueryBuilder<ActivityChildEntity, Integer> query = getUnreadActivitiesQuery();
                    List<ActivityChildEntity> items = query.query();

                    for (ActivityChildEntity item : items) {
                        // The read flag lives on the activity, so an activity shared by several
                        // children is updated once per link.
                        item.activity.isRead = true;
                        DaycareApplication.getDataManager().getActivityEntityDao().update(item.activity);
                    }

                    if (items.size() > 0) AppUtils.refreshBadges();
                } catch (Exception e) {
                    Log.e(TAG, "error setting Activities read.", e);
                }
            }
        }.start();
    }

    public static void setPickupsRead() {
        new Thread(){
            @Override
            public void run() {
                try {
                    QueryBuilder<PickUpEntity, Integer> query = getUnreadPickupsQuery();
                    List<PickUpEntity> items = query.query();

                    for (PickUpEntity item : items) {
                        item.isRead = true;
                        DaycareApplication.getDataManager().getPickUpEntityDao().update(item);
                    }

                    if (items.size() > 0) AppUtils.refreshBadges();
                } catch (Exception e) {
                    Log.e(TAG, "error setting Requests read.", e);
                }
            }
        }.start();
    }

    public static void setInvoicesRead() {
        new Thread(){
            @Override
            public void run() {
                try {

                    QueryBuilder<AccountingInvoiceEntity, Integer> query = getUnreadInvoicesQuery();
                    List<AccountingInvoiceEntity> items = query.query();

                    for (AccountingInvoiceEntity item : items) {
                        item.isRead = true;
                        DaycareApplication.getDataManager().getAccountingInvoiceEntityDao().update(item);
                    }

                    if (items.size() > 0) AppUtils.refreshBadges();

                } catch (Exception e) {
                    Log.e(TAG, "error setting Invoices read.", e);
                }
            }
        }.start();
    }

    /**
     * Never returns null. An unknown childId creates and stores a placeholder child named "Your
     * child". getChildren lists it, because its name is not null.
     */
    public static ChildEntity getChild(int childId) throws SQLException
    {
        RuntimeExceptionDao<ChildEntity, Integer> dao = DaycareApplication.getDataManager().getChildEntityDao();
        ChildEntity child = dao.queryBuilder()
                .where().eq("childId", childId)
                .queryForFirst();
        if (child == null)
        {
            child = new ChildEntity();
            child.childId = childId;
            child.childName = "Your child";
            dao.create(child);
        }
        return child;
    }

    /**
     * Never returns null. It returns the first main-user contact, creating a placeholder named
     * "You" if none exists.
     */
    public static ContactEntity getUser() throws SQLException
    {
        RuntimeExceptionDao<ContactEntity, Integer> dao = DaycareApplication.getDataManager().getContactEntityDao();
        ContactEntity contact = dao.queryBuilder()
                .where().eq("isMainUser", true)
                .queryForFirst();
        if (contact == null)
        {
            contact = new ContactEntity();
            contact.isMainUser = true;
            contact.firstName = "You";
            contact.lastName = "";
            dao.create(contact);
        }
        return contact;
    }

    /**
     * Never returns null. An unknown contactId creates and stores a placeholder named "new
     * contact".
     */
    public static ContactEntity getContact(int contactId) throws SQLException
    {
        RuntimeExceptionDao<ContactEntity, Integer> dao = DaycareApplication.getDataManager().getContactEntityDao();
        ContactEntity contact = dao.queryBuilder()
                .where().eq("contactId", contactId)
                .queryForFirst();
        if (contact == null)
        {
            contact = new ContactEntity();
            contact.contactId = contactId;
            contact.firstName = "new contact";
            contact.lastName = "";
            dao.create(contact);
        }
        return contact;
    }

    /**
     * Unlike getChild, no placeholder is made; returns null when the id is not stored.
     */
    public static ClassScheduleActivityEntity getClassScheduleActivity(int classScheduleActivityId) throws SQLException
    {
        RuntimeExceptionDao<ClassScheduleActivityEntity, Integer> dao = DaycareApplication.getDataManager().getClassScheduleActivityEntityDao();
        ClassScheduleActivityEntity activity = dao.queryBuilder()
                .where().eq("classScheduleActivityId", classScheduleActivityId)
                .queryForFirst();
        return activity;
    }

    /**
     * Upsert keyed on requestId. The child reference is reset on every call, so even a freshly
     * created row gets a second write.
     */
    public static void addUpdateRequest(RequestEntity request) throws SQLException
    {
        RuntimeExceptionDao<RequestEntity, Integer> dao = DaycareApplication.getDataManager().getRequestEntityDao();

        RequestEntity requestEntityInDB = dao.queryBuilder()
                .where().eq("requestId", request.requestId)
                .queryForFirst();

        if(requestEntityInDB != null) {

            requestEntityInDB.requestItem = request.requestItem;
            requestEntityInDB.requestItemLink = request.requestItemLink;
            requestEntityInDB.isCompleted = request.isCompleted;
            requestEntityInDB.comments = request.comments;
            requestEntityInDB.dueDate = request.dueDate;
            requestEntityInDB.deleted = request.deleted;

            if(request.modifyDate != null
                    && !request.modifyDate.equals(requestEntityInDB.modifyDate)) {
                requestEntityInDB.isRead = false;
            }
            requestEntityInDB.modifyDate = request.modifyDate;
        } else {
            dao.create(request);
            requestEntityInDB = request;
        }

        requestEntityInDB.child = getChild(request.childId);
        // Also runs for a new row, to store the child reference set above.
        dao.update(requestEntityInDB);

    }

    /**
     * Upsert keyed on textMessageId. Existing child-device links are deleted and rebuilt from
     * childrenMap.
     */
    public static void addUpdateTextMessages(TextMessageEntity textMessage) throws SQLException
    {
        RuntimeExceptionDao<TextMessageEntity, Integer> dao = DaycareApplication.getDataManager().getTextMessageEntityDao();
        RuntimeExceptionDao<ChildDeviceMessageEntity, Integer> childDao = DaycareApplication.getDataManager().getChildDeviceMessageEntityDao();

        TextMessageEntity textMessageEntityinDB = dao.queryBuilder()
                .where().eq("textMessageId", textMessage.textMessageId)
                .queryForFirst();

        if(textMessageEntityinDB != null) {

            textMessageEntityinDB.deleted = textMessage.deleted;
            textMessageEntityinDB.messageDate = textMessage.messageDate;
            textMessageEntityinDB.title = textMessage.title;
            textMessageEntityinDB.text = textMessage.text;

            if(textMessage.modifyDate != null
                    && !textMessage.modifyDate.equals(textMessageEntityinDB.modifyDate)) {
                textMessageEntityinDB.isRead = false;
            }
            textMessageEntityinDB.modifyDate = textMessage.modifyDate;
        } else {
            dao.create(textMessage);
            textMessageEntityinDB = textMessage;
        }

        if(textMessageEntityinDB.childrenMessage != null)
        {
            for (ChildDeviceMessageEntity childDeviceMessageEntity: textMessageEntityinDB.childrenMessage)
            {
                childDao.delete(childDeviceMessageEntity);
            }
        }
        for(ChildDeviceMessageEntity childDeviceMessageEntity: textMessage.childrenMap)
        {
            childDao.create(childDeviceMessageEntity);
            childDeviceMessageEntity.textMessage = textMessageEntityinDB;
            childDao.update(childDeviceMessageEntity);
        }
    }

    /**
     * Upsert keyed on childSubscriptionId. The child reference is reset on every call.
     */
    public static void addUpdateChildSubscription(ChildSubscriptionEntity childSubscription) throws SQLException
    {
        RuntimeExceptionDao<ChildSubscriptionEntity, Integer> dao = DaycareApplication.getDataManager().getChildSubscriptionEntityDao();

        ChildSubscriptionEntity childSubscriptionInDB = dao.queryBuilder()
                .where().eq("childSubscriptionId", childSubscription.childSubscriptionId)
                .queryForFirst();

        if(childSubscriptionInDB != null) {

            childSubscriptionInDB.startDate = childSubscription.startDate;
            childSubscriptionInDB.endDate = childSubscription.endDate;
            childSubscriptionInDB.monday = childSubscription.monday;
            childSubscriptionInDB.tuesday = childSubscription.tuesday;
            childSubscriptionInDB.wednesday = childSubscription.wednesday;
            childSubscriptionInDB.thursday = childSubscription.thursday;
            childSubscriptionInDB.friday = childSubscription.friday;
            childSubscriptionInDB.saturday = childSubscription.saturday;
            childSubscriptionInDB.sunday = childSubscription.sunday;
            childSubscriptionInDB.numberOfDays = childSubscription.numberOfDays;
            childSubscriptionInDB.checkInTime = childSubscription.checkInTime;
            childSubscriptionInDB.checkOutTime = childSubscription.checkOutTime;
            childSubscriptionInDB.deleted = childSubscription.deleted;

            if(childSubscription.modifyDate != null && !childSubscription.modifyDate.equals(childSubscriptionInDB.modifyDate)) {
                childSubscriptionInDB.isRead = false;
            }
            childSubscriptionInDB.modifyDate = childSubscription.modifyDate;
        } else {
            dao.create(childSubscription);
            childSubscriptionInDB = childSubscription;
        }

        childSubscriptionInDB.child = getChild(childSubscription.childId);
        dao.update(childSubscriptionInDB);
    }

    /**
     * Upsert keyed on childTrackingId, not a pickup id. Child and contact are both resolved
     * through placeholder-creating lookups.
     */
    public static void addUpdatePickUp(PickUpEntity pickup) throws SQLException
    {
        RuntimeExceptionDao<PickUpEntity, Integer> dao = DaycareApplication.getDataManager().getPickUpEntityDao();

        PickUpEntity pickUpEntityInDB = dao.queryBuilder()
                .where().eq("childTrackingId", pickup.childTrackingId)
                .queryForFirst();

        if(pickUpEntityInDB != null) {

            pickUpEntityInDB.date = pickup.date;
            pickUpEntityInDB.link = pickup.link;
            pickUpEntityInDB.action = pickup.action;
            pickUpEntityInDB.deleted = pickup.deleted;

            if(pickup.modifyDate != null && !pickup.modifyDate.equals(pickUpEntityInDB.modifyDate)) {
                pickUpEntityInDB.isRead = false;
            }
            pickUpEntityInDB.modifyDate = pickup.modifyDate;
        } else {
            dao.create(pickup);
            pickUpEntityInDB = pickup;
        }

        pickUpEntityInDB.child = getChild(pickup.childId);
        pickUpEntityInDB.contact = getContact(pickup.contactId);
        dao.update(pickUpEntityInDB);
    }

    public static void addUpdateDailyForm(DailyFormEntity dailyForm) throws SQLException
    {
        RuntimeExceptionDao<DailyFormEntity, Integer> dao = DaycareApplication.getDataManager().getDailyFormEntityDao();

        ChildEntity childEntity = getChild(dailyForm.childId);

        // Daily forms have no server id here. They are matched on the child's local id plus an
        // exact Date, so a different time on the same day gives a new row.
        DailyFormEntity dailyFormEntityInDb = getDailyForm(childEntity, dailyForm.date);
        if(dailyFormEntityInDb != null) {

            // A changed modifyDate replaces body and title and marks the form unread. Otherwise
            // only a non-null body is copied, and the read state and title stay as stored.
            if(dailyForm.modifyDate != null && !dailyForm.modifyDate.equals(dailyFormEntityInDb.modifyDate)) {
                dailyFormEntityInDb.isRead = false;
                dailyFormEntityInDb.modifyDate = dailyForm.modifyDate;
                dailyFormEntityInDb.body = dailyForm.body;
                dailyFormEntityInDb.title = dailyForm.title;
                dailyForm = dailyFormEntityInDb;
            } else if (dailyForm.body != null) {
                dailyFormEntityInDb.body = dailyForm.body;
                dailyForm = dailyFormEntityInDb;
            } else {
                // Nothing from the incoming form is kept. The stored row is still written back
                // unchanged.
                dailyForm = dailyFormEntityInDb;
            }

        } else {
            // Only a new form gets its child reference. Existing rows keep the child they were
            // stored with.
            dao.create(dailyForm);
            dailyForm.child = childEntity;
        }
        dao.update(dailyForm);
    }

    /**
     * Albums have no read state; the stored row just takes date, title and deleted flag.
     */
    public static void addUpdateAlbum(AlbumEntity album) throws SQLException
    {
        RuntimeExceptionDao<AlbumEntity, Integer> dao = DaycareApplication.getDataManager().getAlbumEntityDao();

        AlbumEntity albumEntityInDB = dao.queryBuilder()
                .where().eq("albumId", album.albumId)
                .queryForFirst();

        if(albumEntityInDB != null) {

            albumEntityInDB.albumDate = album.albumDate;
            albumEntityInDB.deleted = album.deleted;
            albumEntityInDB.title = album.title;

        } else {
            dao.create(album);
            albumEntityInDB = album;
        }

        dao.update(albumEntityInDB);
    }

    /**
     * Upsert keyed on albumMediaId. A non-null changed modifyDate marks the media unread.
     */
    public static void addUpdateMedia(MediaEntity media) throws SQLException
    {
        RuntimeExceptionDao<MediaEntity, Integer> dao = DaycareApplication.getDataManager().getMediaEntityDao();

        MediaEntity mediaEntityInDB = dao.queryBuilder()
                .where().eq("albumMediaId", media.albumMediaId)
                .queryForFirst();

        if(mediaEntityInDB != null) {

            mediaEntityInDB.mediaDate = media.mediaDate;
            mediaEntityInDB.deleted = media.deleted;
            mediaEntityInDB.title = media.title;
            mediaEntityInDB.link = media.link;
            mediaEntityInDB.thumbnail = media.thumbnail;

            if(media.modifyDate != null
                    && !media.modifyDate.equals(mediaEntityInDB.modifyDate)) {
                mediaEntityInDB.isRead = false;
            }
            mediaEntityInDB.modifyDate = media.modifyDate;
            mediaEntityInDB.mediaType = media.mediaType;

        } else {
            dao.create(media);
            mediaEntityInDB = media;
        }

        // The album is looked up by media.albumId. It becomes null if that album is not stored
        // yet, so albums should be synced first.
        RuntimeExceptionDao<AlbumEntity, Integer> albumDao = DaycareApplication.getDataManager().getAlbumEntityDao();
        QueryBuilder<AlbumEntity, Integer> query = albumDao.queryBuilder();
        query.where().eq("albumId", media.albumId);
        AlbumEntity albumEntity = query.queryForFirst();
        mediaEntityInDB.album = albumEntity;

        dao.update(mediaEntityInDB);
    }

    /**
     * Products carry no read state and no links; only name, deleted flag and framework id are
     * refreshed.
     */
    public static void addUpdateAccountingProduct(AccountingProductEntity accountingProduct) throws SQLException
    {
        RuntimeExceptionDao<AccountingProductEntity, Integer> dao = DaycareApplication.getDataManager().getAccountingProductEntityDao();

        AccountingProductEntity productEntityInDB = dao.queryBuilder()
                .where().eq("productId", accountingProduct.productId)
                .queryForFirst();

        if(productEntityInDB != null) {

            productEntityInDB.name = accountingProduct.name;
            productEntityInDB.deleted = accountingProduct.deleted;
            productEntityInDB.frameworkId = accountingProduct.frameworkId;

        } else {
            dao.create(accountingProduct);
            productEntityInDB = accountingProduct;
        }

        dao.update(productEntityInDB);
    }

    /**
     * Upsert keyed on invoiceSharingId. An existing row goes unread only when a non-null
     * modifyDate changes. The child reference is reset on every call.
     */
    public static void addUpdateAccountingInvoice(AccountingInvoiceEntity invoice) throws SQLException
    {
        RuntimeExceptionDao<AccountingInvoiceEntity, Integer> dao = DaycareApplication.getDataManager().getAccountingInvoiceEntityDao();

        AccountingInvoiceEntity invoiceInDb = dao.queryBuilder()
                .where().eq("invoiceSharingId", invoice.invoiceSharingId)
                .queryForFirst();

        if(invoiceInDb != null) {

            invoiceInDb.deleted = invoice.deleted;
            invoiceInDb.frameworkId = invoice.frameworkId;
            invoiceInDb.amount = invoice.amount;
            invoiceInDb.balance = invoice.balance;
            invoiceInDb.invoiceNumber = invoice.invoiceNumber;
            invoiceInDb.invoiceDate = invoice.invoiceDate;
            invoiceInDb.dueDate = invoice.dueDate;
            invoiceInDb.viewLink = invoice.viewLink;
            invoiceInDb.invoiceId = invoice.invoiceId;
            invoiceInDb.customerId = invoice.customerId;

            if(invoice.modifyDate != null && !invoice.modifyDate.equals(invoiceInDb.modifyDate)) {
                invoiceInDb.isRead = false;
            }
            invoiceInDb.modifyDate = invoice.modifyDate;

        } else {
            dao.create(invoice);
            invoiceInDb = invoice;
        }

        // This must run after the create or update above. The helper re-reads the invoice by
        // invoiceSharingId and uses its local id for the links.
        addUpdateAccountingInvoiceProducts(invoice.invoiceSharingId, invoice.productIds);

        invoiceInDb.child = getChild(invoice.childId);
        dao.update(invoiceInDb);
    }

    /**
     * Replaces all product links of one invoice with one new link per entry in productIds, in list
     * order. Duplicate ids give duplicate links.
     */
    private static void addUpdateAccountingInvoiceProducts(int invoiceSharingId, List<String> productIds) throws SQLException
    {
        RuntimeExceptionDao<AccountingInvoiceProductEntity, Integer> invoiceProductDao = DaycareApplication.getDataManager().getAccountingInvoiceProductEntityDao();
        RuntimeExceptionDao<AccountingInvoiceEntity, Integer> invoiceDao = DaycareApplication.getDataManager().getAccountingInvoiceEntityDao();
        RuntimeExceptionDao<AccountingProductEntity, Integer> productDao = DaycareApplication.getDataManager().getAccountingProductEntityDao();

        AccountingInvoiceEntity invoiceInDb = invoiceDao.queryBuilder()
                .where().eq("invoiceSharingId", invoiceSharingId)
                .queryForFirst();

        //remove existing invoice-product links to replace with latest ...
        DeleteBuilder<AccountingInvoiceProductEntity, Integer> deleteBuilder = invoiceProductDao.deleteBuilder();
        // Links are matched on the foreign column "invoice" against the invoice's local id. An
        // empty productIds list leaves the invoice with no products.
        deleteBuilder.where().eq("invoice", invoiceInDb.id);
        deleteBuilder.delete();

        for (String productId: productIds)
        {
            AccountingInvoiceProductEntity link = new AccountingInvoiceProductEntity();
            link.invoice = invoiceInDb;
            // Products are matched on their string productId. A product not yet stored gives no
            // link, so products should be synced before invoices.
            link.product = productDao.queryBuilder()
                    .where().eq("productId", productId)
                    .queryForFirst();
            if (link.product != null)
                invoiceProductDao.create(link);
        }
    }

    /**
     * Keyed on classScheduleActivityId. It has no read state.
     */
    public static void addUpdateClassScheduleActivity(ClassScheduleActivityEntity classScheduleActivity) throws SQLException
    {
        RuntimeExceptionDao<ClassScheduleActivityEntity, Integer> dao = DaycareApplication.getDataManager().getClassScheduleActivityEntityDao();

        ClassScheduleActivityEntity classScheduleActivityInDB = dao.queryBuilder()
                .where().eq("classScheduleActivityId", classScheduleActivity.classScheduleActivityId)
                .queryForFirst();

        if(classScheduleActivityInDB != null) {

            classScheduleActivityInDB.deleted = classScheduleActivity.deleted;
            classScheduleActivityInDB.description = classScheduleActivity.description;
            classScheduleActivityInDB.color = classScheduleActivity.color;
            classScheduleActivityInDB.isAutoComplete = classScheduleActivity.isAutoComplete;

        } else {
            dao.create(classScheduleActivity);
            classScheduleActivityInDB = classScheduleActivity;
        }
        dao.update(classScheduleActivityInDB);
    }

    /**
     * Upsert keyed on classScheduleId. The activity reference is re-resolved from
     * classScheduleActivityId on every call.
     */
    public static void addUpdateClassSchedule(ClassScheduleEntity classSchedule) throws SQLException
    {
        RuntimeExceptionDao<ClassScheduleEntity, Integer> dao = DaycareApplication.getDataManager().getClassScheduleEntityDao();

        ClassScheduleEntity classScheduleInDB = dao.queryBuilder()
                .where().eq("classScheduleId", classSchedule.classScheduleId)
                .queryForFirst();

        if(classScheduleInDB != null) {

            classScheduleInDB.weekday = classSchedule.weekday;
            classScheduleInDB.classId = classSchedule.classId;
            classScheduleInDB.startTime = classSchedule.startTime;
            classScheduleInDB.endTime = classSchedule.endTime;
            classScheduleInDB.deleted = classSchedule.deleted;
            classScheduleInDB.classScheduleActivityId = classSchedule.classScheduleActivityId;

        } else {
            dao.create(classSchedule);
            classScheduleInDB = classSchedule;
        }

        // Null until the matching ClassScheduleActivityEntity is stored, so activities should be
        // synced before schedules.
        classScheduleInDB.scheduleActivity = getClassScheduleActivity(classScheduleInDB.classScheduleActivityId);
        dao.update(classScheduleInDB);
    }

    /**
     * Returns child links, not activities, so one activity shared by two children appears twice.
     * isUpcoming picks the sort: registration date ascending, or activity date descending.
     */
    private static List<ActivityChildEntity> getChildActivities(boolean includeCanceled, boolean isUpcoming, Boolean onlyUpcoming) throws SQLException
    {
        RuntimeExceptionDao<ActivityChildEntity, Integer> childDao = DaycareApplication.getDataManager().getActivityChildEntityDao();

        QueryBuilder<ActivityEntity, Integer> activityQuery = DaycareApplication.getDataManager().getActivityEntityDao().queryBuilder();
        Where<ActivityEntity, Integer> activityWhere = activityQuery.where();
        activityWhere.eq("deleted", false);
        if(isUpcoming)
        {
            activityQuery.orderBy("registrationDate", true);
        }
        else
        {
            activityQuery.orderBy("activityDate", false);
        }
        // includeCanceled true keeps canceled activities, false drops them. Deleted activities are
        // always excluded by the line above.
        if(!includeCanceled) activityWhere.and().eq("isCanceled", false);
        // A null onlyUpcoming applies no date filter. True keeps activities strictly after now;
        // false keeps those at or before now.
        if(onlyUpcoming != null)
        {
            if(onlyUpcoming) activityWhere.and().gt("activityDate", new Date());
            else activityWhere.and().le("activityDate", new Date());
        }
        // Added after the date ordering, so it only breaks ties between activities with the same
        // date, newest local id first.
        activityQuery.orderBy("id", false);

        QueryBuilder<ActivityChildEntity, Integer> childQuery = childDao.queryBuilder();
        childQuery.where().eq("deleted", false);
        childQuery.join(activityQuery);
        List<ActivityChildEntity> activityChildren = childQuery.query();

        return activityChildren;
    }

    public static List<ChildEntity> getChildren() throws SQLException
    {
        RuntimeExceptionDao<ChildEntity, Integer> dao = DaycareApplication.getDataManager().getChildEntityDao();

        // Sorted case-insensitively by SQLite's NOCASE collation. Rows with a null name are
        // dropped afterwards in memory.
        List<ChildEntity> children = dao.queryBuilder()
                .orderByRaw("childName COLLATE NOCASE")
                .query();
        Iterator<ChildEntity> iterator = children.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().childName == null) iterator.remove();
        }
        return children;
    }

    public static List<ChildEntity> getChildrenAvailableForPickup(Boolean isPickup) throws SQLException
    {
        RuntimeExceptionDao<ChildEntity, Integer> dao = DaycareApplication.getDataManager().getChildEntityDao();

        List<ChildEntity> children = dao.queryBuilder()
                .orderByRaw("childName COLLATE NOCASE")
                .query();

        Iterator<ChildEntity> iterator = children.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().childName == null) iterator.remove();
        }
        return children;
    }

    public static List<ContactEntity> getOtherContacts() throws SQLException
    {
        RuntimeExceptionDao<ContactEntity, Integer> dao = DaycareApplication.getDataManager().getContactEntityDao();

        List<ContactEntity> contacts = dao.queryBuilder()
                .orderByRaw("firstName COLLATE NOCASE")
                .query();

        Iterator<ContactEntity> iterator = contacts.iterator();
        while (iterator.hasNext()) {
            // The main user is removed in memory, so only other contacts remain, sorted
            // case-insensitively by first name.
            if (iterator.next().isMainUser) iterator.remove();
        }

        return contacts;
    }

    /**
     * Past activities, canceled ones included, newest activity date first.
     */
    public static List<ActivityChildEntity> getHistoryChildActivities() throws SQLException
    {
        return getChildActivities(true, false, false);
    }

    /**
     * Future activities, canceled ones included, ordered by registration date ascending.
     */
    public static List<ActivityChildEntity> getUpcomingChildActivities() throws SQLException
    {
        return getChildActivities(true, true, true);
    }

    /**
     * Activities of any date, with canceled ones left out.
     */
    public static List<ActivityChildEntity> getAllChildActivities() throws SQLException
    {
        return getChildActivities(false, false, null);
    }

    public static List<MediaEntity> getMedias() throws SQLException
    {
        RuntimeExceptionDao<MediaEntity, Integer> dao = DaycareApplication.getDataManager().getMediaEntityDao();
        QueryBuilder<MediaEntity, Integer> query = dao.queryBuilder();
        Where<MediaEntity, Integer> where = query.where();
        where.and(
                where.eq("deleted", false),
                where.or(
                        where.eq("mediaType", "Image"),
                        where.eq("mediaType", "Video")
                )
        );

        return query.query();
    }

    public static List<RequestEntity> getRequests(boolean showCompleted) throws SQLException
    {
        RuntimeExceptionDao<RequestEntity, Integer> dao = DaycareApplication.getDataManager().getRequestEntityDao();

        QueryBuilder<RequestEntity, Integer> query = dao.queryBuilder();
        Where<RequestEntity, Integer> where = query.where();
        where.eq("isCompleted", showCompleted);
        where.and().eq("deleted", false);
        // Open requests sort soonest due first; completed ones latest due first.
        query.orderBy("dueDate", !showCompleted);
        List<RequestEntity> requests = query.query();

        return requests;
    }

    public static List<RequestEntity> getAllRequests() throws SQLException
    {
        RuntimeExceptionDao<RequestEntity, Integer> dao = DaycareApplication.getDataManager().getRequestEntityDao();

        QueryBuilder<RequestEntity, Integer> query = dao.queryBuilder();
        Where<RequestEntity, Integer> where = query.where();
        where.eq("deleted", false);
        query.orderBy("dueDate", true);
        List<RequestEntity> requests = query.query();

        return requests;
    }

    /**
     * Every stored form, deleted or not, in no set order.
     */
    public static List<DailyFormEntity> getDailyForms()
    {
        RuntimeExceptionDao<DailyFormEntity, Integer> dao = DaycareApplication.getDataManager().getDailyFormEntityDao();
        return dao.queryForAll();
    }

    /**
     * Looks up by local primary key; returns null when absent.
     */
    public static RequestEntity getRequest(int requestId)
    {
        RuntimeExceptionDao<RequestEntity, Integer> dao = DaycareApplication.getDataManager().getRequestEntityDao();
        return dao.queryForId(requestId);
    }

    /**
     * All messages, deleted ones included, newest first.
     */
    public static List<TextMessageEntity> getTextMessages() throws SQLException
    {
        RuntimeExceptionDao<TextMessageEntity, Integer> dao = DaycareApplication.getDataManager().getTextMessageEntityDao();

        QueryBuilder<TextMessageEntity, Integer> query = dao.queryBuilder();
        query.orderBy("messageDate", false);
        List<TextMessageEntity> textMessages = query.query();
        return textMessages;
    }

    public static ChildDeviceMessageEntity getChildDeviceMessage(int childDeviceTextMessageId) throws SQLException
    {
        RuntimeExceptionDao<ChildDeviceMessageEntity, Integer> dao = DaycareApplication.getDataManager().getChildDeviceMessageEntityDao();

        ChildDeviceMessageEntity childDeviceMessage = dao.queryBuilder()
                .where().eq("childDeviceTextMessageId", childDeviceTextMessageId)
                .queryForFirst();
        return childDeviceMessage;
    }

    /**
     * Looks up the link by childDeviceTextMessageId, then resolves the child through getChild,
     * which may create a placeholder.
     */
    public static ChildEntity getChildforMessage(int childDeviceTextMessageId) throws SQLException
    {
        ChildDeviceMessageEntity childDeviceMessage = getChildDeviceMessage(childDeviceTextMessageId);
        ChildEntity child = getChild(childDeviceMessage.childId);
        return child;
    }

    public static void updateActivityRating(int childId, int activityId, float rating, int activityChildId)
    {
        RuntimeExceptionDao<ActivityChildEntity, Integer> dao = DaycareApplication.getDataManager().getActivityChildEntityDao();
        ActivityChildEntity activityChild = dao.queryForId(activityChildId);
        if (activityChild != null) {
            // The cast truncates toward zero, so 3.7 is stored as 3. The row is found by its local
            // primary key, and a missing row is ignored.
            activityChild.rating = (int) rating;
            dao.update(activityChild);
        }
    }

    public static void updateActivityJoining(int childId, int activityId, boolean isJoining, int activityChildId)
    {
        RuntimeExceptionDao<ActivityChildEntity, Integer> dao = DaycareApplication.getDataManager().getActivityChildEntityDao();
        ActivityChildEntity activityChild = dao.queryForId(activityChildId);
        if (activityChild != null) {
            // These status strings are matched elsewhere: ISATTENDING drives the attendance
            // reminders.
            activityChild.status = isJoining ? "ISATTENDING" : "ISNOTATTENDING";
            dao.update(activityChild);
        }
    }

    /**
     * Returns null when no row matches. It also returns null after logging a query error, so the
     * caller treats both alike and inserts a new form.
     */
    public static DailyFormEntity getDailyForm(ChildEntity child, Date date)
    {
        DailyFormEntity dailyForm = null;
        RuntimeExceptionDao<DailyFormEntity, Integer> dao = DaycareApplication.getDataManager().getDailyFormEntityDao();
        try {
            dailyForm = dao.queryBuilder()
                    .where().eq("date", date)
                    .and().eq("child", child.id)
                    .queryForFirst();
        } catch(SQLException s) {
            Log.e(TAG, s.getMessage(), s);
        }
        return dailyForm;
    }


    /**
     * Newest form by date. It returns null both for an empty table and after a logged query error.
     */
    public static DailyFormEntity getLatestDailyForm()
    {
        DailyFormEntity dailyForm = null;
        RuntimeExceptionDao<DailyFormEntity, Integer> dao = DaycareApplication.getDataManager().getDailyFormEntityDao();
        try {
            dailyForm = dao.queryBuilder()
                    .orderBy("date", false)
                    .queryForFirst();
        } catch(SQLException s) {
            Log.e(TAG, s.getMessage(), s);
        }
        return dailyForm;
    }

    /**
     * Only isRead is tested; the deleted flag plays no part in this count.
     */
    public static QueryBuilder<DailyFormEntity, Integer> getUnreadDailyFormsQuery() throws SQLException
    {
        QueryBuilder<DailyFormEntity, Integer> query = DaycareApplication.getDataManager().getDailyFormEntityDao().queryBuilder();
        Where<DailyFormEntity, Integer> where = query.where();
        where.eq("isRead", false);

        return query;
    }
    public static boolean hasUnreadDailyForms() throws SQLException
    {
        QueryBuilder<DailyFormEntity, Integer> query = getUnreadDailyFormsQuery();
        long count = query.countOf();
        return count > 0 ? true : false;
    }

    public static void setDailyFormsRead() {
        new Thread(){
            @Override
            public void run() {
                try {
                    QueryBuilder<DailyFormEntity, Integer> query = getUnreadDailyFormsQuery();
                    List<DailyFormEntity> items = query.query();

                    for (DailyFormEntity item : items) {
                        item.isRead = true;
                        DaycareApplication.getDataManager().getDailyFormEntityDao().update(item);
                    }

                    if (items.size() > 0) AppUtils.refreshBadges();
                } catch (Exception e) {
                    Log.e(TAG, "error setting daily forms read.", e);
                }
            }
        }.start();
    }

    public static List<RequestEntity> getRemindersForRequests(int daysAhead) throws SQLException
    {
        Calendar cutoffTime = Calendar.getInstance();
        cutoffTime.set(Calendar.HOUR_OF_DAY, 0);
        cutoffTime.set(Calendar.MINUTE, 0);
        cutoffTime.set(Calendar.SECOND, 0);
        cutoffTime.set(Calendar.MILLISECOND, 0);
        // The cutoff is local midnight today moved forward by daysAhead + 1 days. With
        // daysAhead = 0 it is the midnight that starts tomorrow, so every open request due today
        // or earlier matches, overdue ones included. With daysAhead = 2 it is the midnight that
        // starts the third day from now.
        cutoffTime.add(Calendar.DAY_OF_MONTH, daysAhead + 1);
        Date cutoff = cutoffTime.getTime();

        RuntimeExceptionDao<RequestEntity, Integer> dao = DaycareApplication.getDataManager().getRequestEntityDao();

        QueryBuilder<RequestEntity, Integer> query = dao.queryBuilder();
        Where<RequestEntity, Integer> where = query.where();
        where.eq("isCompleted", false);
        where.and().eq("deleted", false);
        where.and().le("dueDate", cutoff);
        List<RequestEntity> reminders = query.query();
        return reminders;
    }

    public static List<ActivityEntity> getRemindersForActivities(int daysAhead, boolean forPending) throws SQLException
    {
        Calendar todayTime = Calendar.getInstance();
        todayTime.set(Calendar.HOUR_OF_DAY, 0);
        todayTime.set(Calendar.MINUTE, 0);
        todayTime.set(Calendar.SECOND, 0);
        todayTime.set(Calendar.MILLISECOND, 0);
        Date today = todayTime.getTime();
        // The window runs from local midnight today to midnight daysAhead + 1 days later, both ends
        // inclusive. With daysAhead = 0 it covers today plus the instant of the next midnight.
        // Activities earlier today still match, because the lower bound is midnight, not now.
        todayTime.add(Calendar.DAY_OF_MONTH, daysAhead + 1);
        Date cutoff = todayTime.getTime();

        RuntimeExceptionDao<ActivityChildEntity, Integer> childDao = DaycareApplication.getDataManager().getActivityChildEntityDao();
        QueryBuilder<ActivityChildEntity, Integer> childQuery = childDao.queryBuilder();
        Where<ActivityChildEntity, Integer> childWhere = childQuery.where();
        childWhere.eq("deleted", false);

        RuntimeExceptionDao<ActivityEntity, Integer> dao = DaycareApplication.getDataManager().getActivityEntityDao();
        QueryBuilder<ActivityEntity, Integer> query = dao.queryBuilder();
        Where<ActivityEntity, Integer> where = query.where();

        where.eq("deleted", false).and().eq("isCanceled", false);
        // Pending reminders look at the registration date and at links still marked PENDING.
        // Attendance reminders look at the activity date and at links marked ISATTENDING, the same
        // string updateActivityJoining writes.
        if(forPending)
        {
            where.and().ge("registrationDate", today);
            where.and().le("registrationDate", cutoff);
            childWhere.and().eq("status", "PENDING");
        }
        else
        {
            where.and().ge("activityDate", today);
            where.and().le("activityDate", cutoff);
            childWhere.and().eq("status", "ISATTENDING");
        }
        query.join(childQuery);
        // The join yields one row per matching child link, so an activity with two attending
        // children would come back twice without distinct.
        query.distinct();
        List<ActivityEntity> reminders = query.query();

        return reminders;
    }

    public static List<ChildSubscriptionEntity> getChildSubscriptionsInPeriod(Date from, Date to) throws SQLException {
        RuntimeExceptionDao<ChildSubscriptionEntity, Integer> dao = DaycareApplication.getDataManager().getChildSubscriptionEntityDao();
        QueryBuilder<ChildSubscriptionEntity, Integer> query = dao.queryBuilder();
        // Overlap test: starts before to, and has no end or ends on or after from. A subscription
        // running from 1 March with no end matches any period ending after 1 March.
        Where<ChildSubscriptionEntity, Integer> where = query.where();
        where.and(
                where.eq("deleted", false),
                where.lt("startDate", to),
                where.or(
                        where.isNull("endDate"),
                        where.ge("endDate", from)
                )
        );

        return query.query();
    }

    /**
     * Pickups not deleted, newest first.
     */
    public static List<PickUpEntity> getAllPickUps() throws SQLException
    {
        RuntimeExceptionDao<PickUpEntity, Integer> dao = DaycareApplication.getDataManager().getPickUpEntityDao();

        QueryBuilder<PickUpEntity, Integer> query = dao.queryBuilder();
        Where<PickUpEntity, Integer> where = query.where();
        where.eq("deleted", false);
        query.orderBy("date", false);
        List<PickUpEntity> pickups = query.query();

        return pickups;
    }

    /**
     * Only invoices for the current framework, latest due date first.
     */
    public static List<AccountingInvoiceEntity> getAllInvoices() throws SQLException
    {
        int currentFrameworkId = AppSettings.getInstance().getFrameworkId();
        RuntimeExceptionDao<AccountingInvoiceEntity, Integer> dao = DaycareApplication.getDataManager().getAccountingInvoiceEntityDao();

        QueryBuilder<AccountingInvoiceEntity, Integer> query = dao.queryBuilder();
        Where<AccountingInvoiceEntity, Integer> where = query.where();
        where.eq("deleted", false).and().eq("frameworkId", currentFrameworkId);
        query.orderBy("dueDate", false);
        List<AccountingInvoiceEntity> invoices = query.query();

        return invoices;
    }

    public static List<AccountingInvoiceEntity> getListOfInvoices(boolean paidOff) throws SQLException
    {
        int currentFrameworkId = AppSettings.getInstance().getFrameworkId();
        RuntimeExceptionDao<AccountingInvoiceEntity, Integer> dao = DaycareApplication.getDataManager().getAccountingInvoiceEntityDao();

        QueryBuilder<AccountingInvoiceEntity, Integer> query = dao.queryBuilder();
        // Paid off means a balance of zero or less, so credits count as paid. Any positive balance
        // counts as open.
        if(paidOff)
        {
            Where<AccountingInvoiceEntity, Integer> where = query.where();
            where.eq("deleted", false).and().eq("frameworkId", currentFrameworkId).and().le("balance", 0);
        }
        else
        {
            Where<AccountingInvoiceEntity, Integer> where = query.where();
            where.eq("deleted", false).and().eq("frameworkId", currentFrameworkId).and().gt("balance", 0);
        }
        query.orderBy("dueDate", false);
        List<AccountingInvoiceEntity> invoices = query.query();

        return invoices;
    }

    public static String getInvoiceProducts(AccountingInvoiceEntity invoice)
    {
        List<String> products = new ArrayList<>();
        for (AccountingInvoiceProductEntity invoiceProduct: invoice.invoiceProducts)
        {
            products.add(invoiceProduct.product.name);
        }
        // An invoice with no products yields an empty string.
        return TextUtils.join(", ", products);
    }

    /**
     * Result maps class id to weekday to schedules. Each list keeps the query's ascending
     * startTime order, because items are appended in result order.
     */
    public static HashMap<Integer, HashMap<Integer, List<ClassScheduleObject>>> getAllClassSchedules() throws SQLException
    {
        RuntimeExceptionDao<ClassScheduleActivityEntity, Integer> activityDao = DaycareApplication.getDataManager().getClassScheduleActivityEntityDao();
        QueryBuilder<ClassScheduleActivityEntity, Integer> activityQuery = activityDao.queryBuilder();
        Where<ClassScheduleActivityEntity, Integer> activityWhere = activityQuery.where();
        activityWhere.eq("deleted", false);

        RuntimeExceptionDao<ClassScheduleEntity, Integer> scheduleDao = DaycareApplication.getDataManager().getClassScheduleEntityDao();
        QueryBuilder<ClassScheduleEntity, Integer> scheduleQuery = scheduleDao.queryBuilder();
        Where<ClassScheduleEntity, Integer> scheduleWhere = scheduleQuery.where();
        scheduleWhere.eq("deleted", false);
        // An inner join, so schedules whose activity is deleted or missing are left out.
        scheduleQuery.join(activityQuery);
        scheduleQuery.orderBy("startTime", true);

        List<ClassScheduleEntity> classSchedules = scheduleQuery.query();

        HashMap<Integer, HashMap<Integer, List<ClassScheduleObject>>> schedules = new HashMap<>();

        for (ClassScheduleEntity schedule: classSchedules)
        {
            HashMap<Integer, List<ClassScheduleObject>> classSchedulesForClass = schedules.get((schedule.classId));
            if(classSchedulesForClass == null)
            {
                classSchedulesForClass = new HashMap<>();
                schedules.put(schedule.classId, classSchedulesForClass);
            }

            // The day key is the weekday ClassScheduleObject reports, not read from the entity
            // directly.
            ClassScheduleObject classSchedule = new ClassScheduleObject(schedule);
            List<ClassScheduleObject> classSchedulesForDay = classSchedulesForClass.get(classSchedule.weekday);
            if(classSchedulesForDay == null)
            {
                classSchedulesForDay = new ArrayList<>();
                classSchedulesForClass.put(classSchedule.weekday, classSchedulesForDay);
            }

            classSchedulesForDay.add(classSchedule);
        }

        return schedules;
    }


    /**
     * Upsert keyed on parentMessageId. The sender comes from getContact, which creates a
     * placeholder when needed. The item is looked up by parentMessageItemId and stays null until
     * that item is stored, so items should be synced first.
     */
    public static void addUpdateParentMessage(ParentMessageEntity parentMessage) throws SQLException
    {
        RuntimeExceptionDao<ParentMessageEntity, Integer> dao = DaycareApplication.getDataManager().getParentMessageEntityDao();
        RuntimeExceptionDao<ParentMessageChildEntity, Integer> childDao = DaycareApplication.getDataManager().getParentMessageChildEntityDao();
        RuntimeExceptionDao<ParentMessageItemEntity, Integer> parentMessageItemDao = DaycareApplication.getDataManager().getParentMessageItemEntityDao();

        ParentMessageEntity parentMessageEntityInDB = dao.queryBuilder()
                .where().eq("parentMessageId", parentMessage.parentMessageId)
                .queryForFirst();

        if(parentMessageEntityInDB != null) {

            parentMessageEntityInDB.deleted = parentMessage.deleted;
            parentMessageEntityInDB.messageDate = parentMessage.messageDate;
            parentMessageEntityInDB.comments = parentMessage.comments;
            // The read flag comes from the server here, while isReadByUser below is the one reset
            // locally when modifyDate changes.
            parentMessageEntityInDB.isRead = parentMessage.isRead;
            parentMessageEntityInDB.readDate = parentMessage.readDate;
            parentMessageEntityInDB.parentMessageId = parentMessage.parentMessageId;

            if(parentMessage.modifyDate != null
                    && !parentMessage.modifyDate.equals(parentMessageEntityInDB.modifyDate)) {
                parentMessageEntityInDB.isReadByUser = false;
            }
            parentMessageEntityInDB.modifyDate = parentMessage.modifyDate;
        } else {
            dao.create(parentMessage);
            parentMessageEntityInDB = parentMessage;
        }

        //update children
        if(parentMessageEntityInDB.children != null)
        {
            // Existing child links are deleted and rebuilt from childIds. getChild creates a
            // placeholder for any unknown id.
            for (ParentMessageChildEntity parentMessageChild: parentMessageEntityInDB.children)
            {
                childDao.delete(parentMessageChild);
            }
        }
        for(Integer childId: parentMessage.childIds)
        {
            ParentMessageChildEntity parentMessageChild = new ParentMessageChildEntity();
            childDao.create(parentMessageChild);
            parentMessageChild.parentMessage = parentMessageEntityInDB;
            parentMessageChild.child = getChild(childId);
            childDao.update(parentMessageChild);
        }
        //update sender
        parentMessageEntityInDB.contact = getContact(parentMessage.contactId);
        //update parent message item
        parentMessageEntityInDB.parentMessageItem = parentMessageItemDao.queryBuilder()
                .where().eq("parentMessageItemId", parentMessage.parentMessageItemId)
                .queryForFirst();

        dao.update(parentMessageEntityInDB);
    }



    /**
     * Upsert keyed on parentMessageItemId. A new item is written with a single create and no
     * follow-up update.
     */
    public static void addUpdateParentMessageItem(ParentMessageItemEntity parentMessageItem) throws SQLException
    {
        RuntimeExceptionDao<ParentMessageItemEntity, Integer> dao = DaycareApplication.getDataManager().getParentMessageItemEntityDao();

        ParentMessageItemEntity parentMessageItemInDb = dao.queryBuilder()
                .where().eq("parentMessageItemId", parentMessageItem.parentMessageItemId)
                .queryForFirst();

        if(parentMessageItemInDb != null) {

            parentMessageItemInDb.deleted = parentMessageItem.deleted;
            parentMessageItemInDb.allowComments = parentMessageItem.allowComments;
            parentMessageItemInDb.parentMessageItemId = parentMessageItem.parentMessageItemId;
            parentMessageItemInDb.text = parentMessageItem.text;
            parentMessageItemInDb.validBefore = parentMessageItem.validBefore;
            parentMessageItemInDb.validAfter = parentMessageItem.validAfter;
            parentMessageItemInDb.timezone = parentMessageItem.timezone;

            parentMessageItem = parentMessageItemInDb;
            dao.update(parentMessageItem);
        } else {
            dao.create(parentMessageItem);
        }
    }

    public static List<ParentMessageEntity> getParentMessages() throws SQLException
    {
        RuntimeExceptionDao<ParentMessageEntity, Integer> dao = DaycareApplication.getDataManager().getParentMessageEntityDao();

        QueryBuilder<ParentMessageEntity, Integer> query = dao.queryBuilder();
        Where<ParentMessageEntity, Integer> where = query.where();
        where.eq("deleted", false);
        query.orderBy("messageDate", false);
        List<ParentMessageEntity> parentMessages = query.query();
        return parentMessages;
    }

    public static List<ParentMessageItemEntity> getParentMessageItems() throws SQLException
    {
        RuntimeExceptionDao<ParentMessageItemEntity, Integer> dao = DaycareApplication.getDataManager().getParentMessageItemEntityDao();

        QueryBuilder<ParentMessageItemEntity, Integer> query = dao.queryBuilder();
        Where<ParentMessageItemEntity, Integer> where = query.where();
        where.eq("deleted", false);
        query.orderBy("text", true);
        List<ParentMessageItemEntity> parentMessageItems = query.query();
        return parentMessageItems;
    }

    /**
     * Looks up by local primary key id, not parentMessageId.
     */
    public static ParentMessageEntity getParentMessageById(int parentMessageId) throws SQLException
    {
        RuntimeExceptionDao<ParentMessageEntity, Integer> dao = DaycareApplication.getDataManager().getParentMessageEntityDao();

        QueryBuilder<ParentMessageEntity, Integer> query = dao.queryBuilder();
        Where<ParentMessageEntity, Integer> where = query.where();
        where.eq("id", parentMessageId);
        ParentMessageEntity parentMessage = query.queryForFirst();
        return parentMessage;
    }

    public static MediaEntity getMediaById(int mediaId) throws SQLException
    {
        RuntimeExceptionDao<MediaEntity, Integer> dao = DaycareApplication.getDataManager().getMediaEntityDao();

        QueryBuilder<MediaEntity, Integer> query = dao.queryBuilder();
        Where<MediaEntity, Integer> where = query.where();
        where.eq("id", mediaId);
        MediaEntity media = query.queryForFirst();
        return media;
    }

    /**
     * Looks up by local primary key id, not albumMediaId.
     */
    public static void setMediaDownloading(int mediaId, boolean isDownloading) throws SQLException
    {
        RuntimeExceptionDao<MediaEntity, Integer> dao = DaycareApplication.getDataManager().getMediaEntityDao();

        QueryBuilder<MediaEntity, Integer> query = dao.queryBuilder();
        Where<MediaEntity, Integer> where = query.where();
        where.eq("id", mediaId);
        MediaEntity media = query.queryForFirst();

        media.isDownloading = isDownloading;

        dao.update(media);
    }

    /**
     * Clearing localLink makes the media no longer point at a local file.
     */
    public static void setMediaFileNotFound(int mediaId) throws SQLException
    {
        RuntimeExceptionDao<MediaEntity, Integer> dao = DaycareApplication.getDataManager().getMediaEntityDao();

        QueryBuilder<MediaEntity, Integer> query = dao.queryBuilder();
        Where<MediaEntity, Integer> where = query.where();
        where.eq("id", mediaId);
        MediaEntity media = query.queryForFirst();

        media.localLink = null;

        dao.update(media);
    }

    public static void setMediaLocalLink(int mediaId, String localLink) throws SQLException
    {
        RuntimeExceptionDao<MediaEntity, Integer> dao = DaycareApplication.getDataManager().getMediaEntityDao();

        QueryBuilder<MediaEntity, Integer> query = dao.queryBuilder();
        Where<MediaEntity, Integer> where = query.where();
        where.eq("id", mediaId);
        MediaEntity media = query.queryForFirst();

        media.localLink = localLink;

        dao.update(media);
    }

}
