/*
 * Shows a mixed feed of seven kinds of records (activities, requests, media, daily forms,
 * messages, pick-ups and invoices) as rows of an Android list. getView takes each row through
 * three stages: it inflates one of two layouts by the item type's ordinal, looks up that layout's
 * subviews, then fills them and attaches click handlers for the item's kind. Most taps navigate
 * through the hosting activity, cast to SelectionChangeListener or MainActivity, or start a system
 * intent. The full URLs of all image media are gathered into imageUrls when the adapter is built
 * and again on every notifyDataSetChanged, so the image detail screen gets the whole set plus the
 * tapped index. Video rows show download state and hand download requests and removals of missing
 * files to the ItemActionListener.
 */
package com.zenvatra.daycarechannelbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.zenvatra.android.displayingbitmaps.ui.ImageDetailActivity;
import com.zenvatra.daycarechannelbase.data.AccountingInvoiceEntity;
import com.zenvatra.daycarechannelbase.data.ActivityChildEntity;
import com.zenvatra.daycarechannelbase.data.ChildDeviceMessageEntity;
import com.zenvatra.daycarechannelbase.data.ChildEntity;
import com.zenvatra.daycarechannelbase.data.ContactEntity;
import com.zenvatra.daycarechannelbase.data.DAOManager;
import com.zenvatra.daycarechannelbase.data.DailyFormEntity;
import com.zenvatra.daycarechannelbase.data.MediaEntity;
import com.zenvatra.daycarechannelbase.data.PickUpEntity;
import com.zenvatra.daycarechannelbase.data.RequestEntity;
import com.zenvatra.daycarechannelbase.data.TextMessageEntity;
import com.zenvatra.dcetoiledunord.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The items list is stored as the given reference, so a caller that changes it must call
 * notifyDataSetChanged here to keep imageUrls in step with the rows.
 */
public class FeedAdapter extends BaseAdapter implements ListAdapter {

	private static final String TAG = FeedAdapter.class.getSimpleName();
	/**
	 * Each FeedItem's data is cast in getView to the entity class matching its type, so type and
	 * data must agree or the cast throws.
	 */
	private List<FeedItem> items;
	private Activity activity;
	/**
	 * Assigned at click time by casting the hosting activity, so the activity must implement
	 * SelectionChangeListener for those taps to work.
	 */
	private SelectionChangeListener navigator;
	/**
	 * Receives a video's link and id when its download is requested, and its id when its local
	 * file turns out to be missing.
	 */
	private ItemActionListener mediaListener;
	/**
	 * Full URLs of the image media items in feed order, with videos skipped; its indices, not feed
	 * positions, are what the detail screen uses.
	 */
	private String[] imageUrls;
	private Intent imageDetailIntent;
	/**
	 * Read once at construction, so a currency change in AppSettings shows only in a newly built
	 * adapter.
	 */
	private String currency;
	// Picasso holds its targets weakly, so the share callback is kept here until it is delivered.
	private Target callback;

	/**
	 * Requires every MediaFeed item's mediaType to be non-null, since equals is called on it.
	 * Example: items [image A, video B, image C] give imageUrls = [full(A), full(C)].
	 */
	public FeedAdapter(List<FeedItem> items, Activity activity, ItemActionListener mediaListener) {
		this.items = items;
		this.activity = activity;
		this.mediaListener = mediaListener;
		this.currency = AppSettings.getInstance().getCurrency();
		List<String> imagesList = new ArrayList<>();
		for (FeedItem item : items) {
			if (item.type == FeedItemType.MediaFeed) {
				MediaEntity media = (MediaEntity) item.data;
				if (media.mediaType.equals("Image"))
					imagesList.add(AppUtils.getFullUrl(media.link));
			}
		}
		imageUrls = imagesList.toArray(new String[imagesList.size()]);
	}

	/**
	 * Rebuilds imageUrls before notifying observers, because the image click handlers read the
	 * field at click time and their index lookup must match the current list.
	 */
	@Override
	public void notifyDataSetChanged() {
		List<String> imagesList = new ArrayList<>();
		for (FeedItem item : items) {
			if (item.type == FeedItemType.MediaFeed) {
				MediaEntity media = (MediaEntity) item.data;
				if (media.mediaType.equals("Image"))
					imagesList.add(AppUtils.getFullUrl(media.link));
			}
		}
		imageUrls = imagesList.toArray(new String[imagesList.size()]);
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int pos) {
		return getFeedItem(pos);
	}

	public FeedItem getFeedItem(int pos) {
		return items.get(pos);
	}

	/**
	 * The id is the position itself, e.g. the third row has id 2.
	 */
	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Views are typed by enum ordinal, and the numeric cases in getView rely on this numbering;
	 * reordering FeedItemType constants changes which layout and branch each kind gets.
	 */
	@Override
	public int getItemViewType(int position) {
		return getFeedItem(position).type.ordinal();
	}

	/**
	 * One view type per enum constant, so every ordinal returned above falls in the range the list
	 * expects.
	 */
	@Override
	public int getViewTypeCount() {
		return FeedItemType.values().length;
	}

	@Override
	public boolean isEmpty() {
		return items.size() == 0;
	}

	/**
	 * Recycled views come only from rows of the same view type, so the layout matches; but their
	 * listeners, texts and visibilities belong to an earlier item. Each branch therefore sets
	 * visibilities explicitly, and shared leftovers are cleared before filling.
	 */
	@Override
	public View getView(int position, View itemView, ViewGroup parent) {
		final FeedItem item = getFeedItem(position);
		final int type = getItemViewType(position);
		TextView topLbl = null;
		TextView descLbl = null;
		TextView bottomLbl = null;
		TextView dateTimeLbl = null;
		ImageView image = null, imgThumbnail = null, imgThumbnail2 = null, imgThumbnail3 = null;
		ImageView playButton = null;
		ImageView downloadButton = null;
		View shareButton = null;
		ProgressBar progressBar = null;
		// Inflation happens only when no recycled view is offered; it uses the application context
		// and a null parent.
		if (itemView == null) {
			switch (type) {
			case 0: // Activities
			case 1: // Requests
			case 3: //Agenda
			case 4: // Messages
			case 5: // Pickups
			case 6: // Invoices
				// The six non-media kinds share one layout and differ only in what is filled in
				// below.
				itemView = LayoutInflater.from(DaycareApplication.getInstance()).inflate(R.layout.feed_item, null);
				break;
			case 2: // Media
				itemView = LayoutInflater.from(DaycareApplication.getInstance()).inflate(R.layout.feed_item_media, null);
				break;
			}
		}
		// Subviews are looked up again on every call rather than kept in a holder.
		switch (type) {
		case 0: // Activities
		case 1: // Requests
		case 3: //Agenda
		case 4: // Messages
		case 5: // Pickups
		case 6: // Invoices
			topLbl = (TextView) itemView.findViewById(R.id.top_label);
			imgThumbnail = (ImageView) itemView.findViewById(R.id.child_image);
			imgThumbnail2 = (ImageView) itemView.findViewById(R.id.child_image_2);
			imgThumbnail3 = (ImageView) itemView.findViewById(R.id.child_image_3);
			image = (ImageView) itemView.findViewById(R.id.image_feed);
			descLbl = (TextView) itemView.findViewById(R.id.description_label);
			bottomLbl = (TextView) itemView.findViewById(R.id.bottom_label);
			dateTimeLbl = (TextView) itemView.findViewById(R.id.date_label);
			shareButton = itemView.findViewById(R.id.share_view);
			// Only message rows show the second and third thumbnails again, so they are hidden
			// first and a recycled message row does not keep them.
			imgThumbnail2.setVisibility(View.GONE);
			imgThumbnail3.setVisibility(View.GONE);
			break;
		case 2: // Media
			topLbl = (TextView) itemView.findViewById(R.id.top_label);
			dateTimeLbl = (TextView) itemView.findViewById(R.id.date_label);
			image = (ImageView) itemView.findViewById(R.id.image_feed);
			shareButton = itemView.findViewById(R.id.share_view);
			playButton = (ImageView) itemView.findViewById(R.id.video_play_icon);
			bottomLbl = (TextView) itemView.findViewById(R.id.bottom_label);
			downloadButton = (ImageView) itemView.findViewById(R.id.video_download_icon);
			progressBar = (ProgressBar) itemView.findViewById(R.id.video_download_progress);
			break;
		}
		// Only media rows with long titles set this listener, so it is cleared for every row
		// first.
		bottomLbl.setOnClickListener(null);
		// An item without a date shows none, not the date of the item this row showed before.
		dateTimeLbl.setText("");
		switch (type) {
		case 0: // Activities
			final ActivityChildEntity activityItem = (ActivityChildEntity) item.data;
			bottomLbl.setVisibility(View.INVISIBLE);
			shareButton.setVisibility(View.VISIBLE);
			topLbl.setText(activityItem.activity.name);
			descLbl.setText(activityItem.activity.description);
			if (activityItem.activity.activityDate != null) dateTimeLbl.setText(AppUtils.formatDate(activityItem.activity.activityDate));
			image.setImageResource(AppUtils.getIconResource(activityItem.activity.activityTypeLink));
			AppUtils.loadChildImage(activity, activityItem.child, imgThumbnail);
			// Opens section 6 for this activity's id; the cast throws ClassCastException on tap if
			// the host does not implement SelectionChangeListener.
			itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					navigator = (SelectionChangeListener) activity;
					navigator.onSelectionChanged(6, false, activityItem.activity.activityId, true);
				}
			});
			// Shares the activity name as subject and its description as plain text through
			// ACTION_SEND, started directly without a chooser.
			shareButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND);
					String msg = activityItem.activity.description;
					String subject = activityItem.activity.name;
					intent.putExtra(Intent.EXTRA_SUBJECT, subject);
					intent.putExtra(Intent.EXTRA_TEXT, msg);
					intent.setType("text/plain");
					activity.startActivity(intent);
				}
			});
			break;
		case 1: // Requests
			final RequestEntity request = (RequestEntity) item.data;
			bottomLbl.setVisibility(View.VISIBLE);
			shareButton.setVisibility(View.INVISIBLE);
			topLbl.setText(request.requestItem);
			descLbl.setText(request.comments);
			if (request.dueDate != null) dateTimeLbl.setText(AppUtils.formatDate(request.dueDate));
			image.setImageResource(AppUtils.getIconResource(request.requestItemLink));
			// Completed requests show the completed label in blue. Otherwise the time until the
			// due date is shown, blue while the due date is still ahead and orange once it is now
			// or past; e.g. due tomorrow is blue, due yesterday is orange.
			if (request.isCompleted) {
				bottomLbl.setText(R.string.str_completed);
				bottomLbl.setTextColor(DaycareApplication.getInstance().getResources().getColor(R.color.blue_1));
			}
			else {
				bottomLbl.setText(AppUtils.formatTimeUntil(new Date(), request.dueDate,
						DaycareApplication.getInstance().getResources().getString(R.string.str_before), DaycareApplication.getInstance()
								.getResources().getString(R.string.str_immediately), true));
				if (request.dueDate.after(new Date())) bottomLbl.setTextColor(DaycareApplication.getInstance().getResources().getColor(R.color.blue_1));
				else bottomLbl.setTextColor(DaycareApplication.getInstance().getResources().getColor(R.color.orange));
			}
			AppUtils.loadChildImage(activity, request.child, imgThumbnail);
			itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					navigator = (SelectionChangeListener) activity;
					// Opens section 2 for this request.
					navigator.onSelectionChanged(2, false, request.requestId, true);
				}
			});
			break;
		case 2: // Media
			final MediaEntity media = (MediaEntity) item.data;
			// mediaType is matched against the exact strings "Image" and "Video"; any other value
			// leaves the buttons and picture as the recycled row had them, while title, album and
			// date are still set below.
			if (media.mediaType.equals("Image")) {
				playButton.setVisibility(View.GONE);
				downloadButton.setVisibility(View.GONE);
				shareButton.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				// The same full URL is stored in imageUrls, so indexOf finds the first equal
				// entry; it yields -1 if the list changed without notifyDataSetChanged.
				final String imagePath = AppUtils.getFullUrl(media.link);
				itemView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The whole array is handed to the application for ImageDetailActivity,
						// and "extra_image" carries only the tapped index into it.
						DaycareApplication.getInstance().setImageUrls(imageUrls);
						imageDetailIntent = new Intent(activity, ImageDetailActivity.class);
						int index = Arrays.asList(imageUrls).indexOf(imagePath);
						imageDetailIntent.putExtra("extra_image", index);
						activity.startActivity(imageDetailIntent);

					}
				});
				shareButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Each share tap replaces the stored target, so only the latest pending
						// load stays referenced here.
						callback = new Target() {
							@Override
							public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
								// The list's positions follow the order of the add calls below: 0
								// is share, 1 is save.
								AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
								alertBuilder.setIcon(R.drawable.ic_launcher);
								alertBuilder.setTitle(activity.getResources().getString(R.string.str_share_save_title));

								final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(activity,
										android.R.layout.select_dialog_singlechoice);
								arrayAdapter.add(activity.getResources().getString(R.string.str_share_option));
								arrayAdapter.add(activity.getResources().getString(R.string.str_save_option));
								alertBuilder.setNegativeButton(activity.getResources().getString(android.R.string.cancel),
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												// Dismisses only while the activity is still
												// running.
												if (activity != null && !activity.isFinishing()) dialog.dismiss();
											}
										});

								alertBuilder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										try {
											// Share writes the bitmap as JPEG at quality 90 to one
											// fixed file in the external storage root, overwriting
											// it on every share, then passes it to shareImage.
											if (which == 0) {
												File image = new File(Environment.getExternalStorageDirectory().getPath() + "/image.jpg");
												image.createNewFile();
												FileOutputStream outputStream = new FileOutputStream(image);
												bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
												outputStream.close();
												AppUtils.shareImage(activity, image);
											} else if (which == 1) {
												// Save uses a name built from the current time in
												// milliseconds, so successive saves get distinct
												// files in Downloads; the file is then added to the
												// gallery and a toast confirms it.
												String name = "img" + System.currentTimeMillis() + ".jpg";
												File image = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + name);
												image.createNewFile();
												FileOutputStream outputStream = new FileOutputStream(image);
												bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
												outputStream.close();
												if (activity != null && !activity.isFinishing()) {
													AppUtils.addToGallery(activity, image);
													Toast.makeText(activity, activity.getResources().getString(R.string.str_image_saved), Toast.LENGTH_SHORT).show();
												}
											}
										} catch (Exception e) {
											// Any failure in writing or sharing is only logged;
											// the user sees no message.
											Log.e(TAG, "error sharing image", e);
										}
									}
								});

								// The load is asynchronous and may finish after the user has left,
								// so the dialog is shown only while the activity is alive.
								if (activity != null && !activity.isFinishing()) {
									alertBuilder.show();
								}

							}

							// A failed load does nothing, so the share tap then has no visible
							// effect.
							@Override
							public void onBitmapFailed(Drawable errorDrawable) {
							}

							@Override
							public void onPrepareLoad(Drawable placeHolderDrawable) {
							}
						};
						// Sharing loads the full URL, not the sized one used for the row.
						Picasso.with(activity).load(imagePath).into(callback);
					}
				});
				// The row shows the image through ImageUrlBuilder at size 1000.
				Picasso.with(itemView.getContext()).load(ImageUrlBuilder.getSizedUrl(imagePath, 1000)).into(image);
			}
			else if (media.mediaType.equals("Video")) {
				// The 200-sized preview at the end of this branch.
				final String thumbnailUrl = AppUtils.getFullUrl(media.thumbnail);
				// Three states are shown: a non-null localLink means downloaded (play and share),
				// else isDownloading shows the progress bar, else the download button. localLink
				// wins even if isDownloading is also set.
				if (media.localLink != null) {
					playButton.setVisibility(View.VISIBLE);
					downloadButton.setVisibility(View.GONE);
					shareButton.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
				}
				else if (media.isDownloading) {
					playButton.setVisibility(View.GONE);
					downloadButton.setVisibility(View.GONE);
					shareButton.setVisibility(View.GONE);
					progressBar.setVisibility(View.VISIBLE);
				}
				else {
					playButton.setVisibility(View.GONE);
					downloadButton.setVisibility(View.VISIBLE);
					shareButton.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
				}
				// Listeners are attached in every state; the visibilities above decide which
				// buttons can be tapped.
				downloadButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mediaListener.onItemAction(media.link, media.id);
					}
				});
				playButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A missing file shows an alert and asks the listener to drop the item; a
						// present file with no video player shows the not-found-app alert instead.
						File videoFile = new File(media.localLink);
						if (videoFile.exists()) {
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(videoFile));
								intent.setDataAndType(Uri.fromFile(videoFile), "video/*");
								activity.startActivity(intent);
							} catch (ActivityNotFoundException anfe) {
								AppUtils.showAlert(activity, R.string.video_intent_not_found_title, R.string.video_intent_not_found_text);
							}
						}
						else {
							AppUtils.showAlert(activity, R.string.file_not_found_title, R.string.file_not_found_text);
							mediaListener.onItemRemoved(media.id);
						}
					}
				});
				// Video rows open nothing on a row tap; clearing it stops a recycled image row's
				// detail handler from firing here.
				itemView.setOnClickListener(null);
				shareButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						File videoFile = new File(media.localLink);
						if (videoFile.exists()) {
							AppUtils.shareVideo(activity, videoFile);
						}
						else {
							AppUtils.showAlert(activity, R.string.file_not_found_title, R.string.file_not_found_text);
							mediaListener.onItemRemoved(media.id);
						}
					}
				});
				Picasso.with(activity).load(ImageUrlBuilder.getSizedUrl(thumbnailUrl, 200)).into(image);
			}
			// Titles longer than 30 characters get a tap that shows the full title in a long
			// toast; e.g. 31 characters is tappable, exactly 30 is not.
			if (media.title != null) {
				bottomLbl.setText(media.title);
				if (media.title.length() > 30) bottomLbl.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Toast.makeText(activity, media.title, Toast.LENGTH_LONG).show();
					}
				});
			} else bottomLbl.setText("");
			// Shows the album title, or blank when the media has no album.
			topLbl.setText(media.album != null ? media.album.title : "");
			if (media.mediaDate != null) dateTimeLbl.setText(AppUtils.formatDate(media.mediaDate));
			break;
		// The agenda label is fixed text; the form's own title goes in the description.
		case 3: // daily form
			final DailyFormEntity dailyForm = (DailyFormEntity) item.data;
			bottomLbl.setVisibility(View.INVISIBLE);
			shareButton.setVisibility(View.INVISIBLE);
			topLbl.setText(R.string.menu_agenda);
			descLbl.setText(dailyForm.title);
			if (dailyForm.date != null) dateTimeLbl.setText(AppUtils.formatDate(dailyForm.date));
			image.setImageResource(R.drawable.daily_form_logo);
			AppUtils.loadChildImage(activity, dailyForm.child, imgThumbnail);
			// Opens section 1 with the form's formatted date and child id; this casts the host to
			// MainActivity, so the tap works only in that activity.
			itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Bundle args = new Bundle();
					args.putString("EXTRA_DATE", AppUtils.formatDate(dailyForm.date));
					args.putInt("EXTRA_CHILD_ID", dailyForm.child.id);
					((MainActivity) activity).openSectionWithArgs(1, true, args);
				}
			});
			break;
		case 4: // Messages
			final TextMessageEntity textMessage = (TextMessageEntity) item.data;
			bottomLbl.setVisibility(View.INVISIBLE);
			shareButton.setVisibility(View.INVISIBLE);
			topLbl.setText(R.string.title_message);
			descLbl.setText(textMessage.title);
			if (textMessage.messageDate != null) dateTimeLbl.setText(AppUtils.formatDate(textMessage.messageDate));
			image.setImageResource(R.drawable.messages_logo);
			// Up to three thumbnails are filled from the message's children. A child not found by
			// id is skipped without taking a slot; e.g. ids [missing, 7, 9, 11] put 7, 9 and 11 in
			// slots one to three, and any further children are ignored.
			try {
				int i = 0;
				for (ChildDeviceMessageEntity child : textMessage.childrenMessage) {
					ChildEntity childEntity = DAOManager.getChild(child.childId);
					if (childEntity != null) {
						switch (i) {

						case 0:
							AppUtils.loadChildImage(activity, childEntity, imgThumbnail);
							break;
						case 1:
							imgThumbnail2.setVisibility(View.VISIBLE);
							AppUtils.loadChildImage(activity, childEntity, imgThumbnail2);
							break;
						case 2:
							imgThumbnail3.setVisibility(View.VISIBLE);
							AppUtils.loadChildImage(activity, childEntity, imgThumbnail3);
							break;

						default:
							break;
						}
						i++;
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Error displaying Messages child Images.", e);
			}

			itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A tap shows the message text and its details in a dialog instead of
					// navigating.
					AppUtils.showMessageDialog(activity, null, textMessage.text, AppUtils.getMessageDetails(textMessage));
				}
			});
			break;
		case 5: // Pickups
			final PickUpEntity pickUp = (PickUpEntity) item.data;
			bottomLbl.setVisibility(View.INVISIBLE);
			shareButton.setVisibility(View.INVISIBLE);
			// For an action other than "Picking" or "Dropping" the action text stays empty and the
			// top label keeps the recycled row's text.
			String action = "";
			if (pickUp.action.equals("Picking")) {
				topLbl.setText(R.string.title_pick_up);
				action = activity.getResources().getString(R.string.description_picked_up);
			}
			else if (pickUp.action.equals("Dropping")) {
				topLbl.setText(R.string.title_drop_off);
				action = activity.getResources().getString(R.string.description_dropped_off);
			}
			// Pick-ups show date and time; the other kinds show the date only.
			if (pickUp.date != null) dateTimeLbl.setText(AppUtils.formatDateTime(pickUp.date));
			String url = AppUtils.getFullUrl(pickUp.link);
			// Child and contact are looked up by id; the description joins the child's name, the
			// action and the contact's full name. Any exception skips the rest of this block,
			// leaving description and photo as before, and is only logged.
			try {
				ChildEntity childEntity = DAOManager.getChild(pickUp.child.childId);
				ContactEntity contactEntity = DAOManager.getContact(pickUp.contact.contactId);
				AppUtils.loadChildImage(activity, childEntity, imgThumbnail);
				descLbl.setText(String.format(Locale.getDefault(), activity.getResources().getString(R.string.description_tracking), childEntity.childName,
						action, contactEntity.firstName + " " + contactEntity.lastName));
				int drawableId = AppUtils.getContactPlaceholder(pickUp.contact.gender);
				// The pick-up photo is loaded at size 400, with a placeholder chosen from the
				// contact's gender.
				Picasso.with(activity).load(ImageUrlBuilder.getSizedUrl(url, 400)).placeholder(drawableId).into(image);
			} catch (Exception e) {
				Log.e(TAG, "Error displaying Pickups child Images.", e);
			}
			itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					navigator = (SelectionChangeListener) activity;
					// Opens section 9 for this tracking record.
					navigator.onSelectionChanged(9, false, pickUp.childTrackingId, true);
				}
			});
			break;
		case 6: // Accounting and Invoices
			final AccountingInvoiceEntity accountingEntity = (AccountingInvoiceEntity) item.data;
			bottomLbl.setVisibility(View.VISIBLE);
			shareButton.setVisibility(View.INVISIBLE);
			// The title is the invoice number placed in the invoice_no format.
			topLbl.setText(String.format(Locale.getDefault(), activity.getResources().getString(R.string.invoice_no), accountingEntity.invoiceNumber));
			descLbl.setText(DAOManager.getInvoiceProducts(accountingEntity));
			if (accountingEntity.invoiceDate != null) dateTimeLbl.setText(AppUtils.formatDate(accountingEntity.invoiceDate));
			image.setImageResource(R.drawable.invoice_logo);
			// Only a balance of exactly 0 counts as paid and shows the full amount; any other
			// balance shows the balance due plus time until the due date, coloured blue or orange
			// as for requests.
			if (accountingEntity.balance == 0) {
				bottomLbl.setText(String.format(Locale.getDefault(), activity.getResources().getString(R.string.str_paid_invoice), currency, accountingEntity.amount));
				bottomLbl.setTextColor(DaycareApplication.getInstance().getResources().getColor(R.color.blue_1));
			}
			else {
				bottomLbl.setText(String.format(Locale.getDefault(), activity.getResources().getString(R.string.str_unpaid_invoice), currency, accountingEntity.balance,
						AppUtils.formatTimeUntil(new Date(), accountingEntity.dueDate, DaycareApplication.getInstance().getResources().getString(R.string.str_before),
								DaycareApplication.getInstance().getResources().getString(R.string.str_immediately), true)));
				if (accountingEntity.dueDate.after(new Date())) bottomLbl.setTextColor(DaycareApplication.getInstance().getResources().getColor(R.color.blue_1));
				else bottomLbl.setTextColor(DaycareApplication.getInstance().getResources().getColor(R.color.orange));
			}
			AppUtils.loadChildImage(activity, accountingEntity.child, imgThumbnail);
			itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					navigator = (SelectionChangeListener) activity;
					// Opens section 11 for this invoice.
					navigator.onSelectionChanged(11, false, accountingEntity.id, true);
				}
			});
			break;
		}
		return itemView;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	/**
	 * Every row reports enabled, so every row takes taps and list selection.
	 */
	@Override
	public boolean isEnabled(int position) {
		return true;
	}
}
