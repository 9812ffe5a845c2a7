/*
 * Builds an activity's top app bar: it sets the title text and wires the overflow button to a
 * themed popup menu. Each tap on the button registers the item listener again, sets which items
 * are visible and shows the menu through a MenuPopupHelper. A menu choice opens a store page, a
 * translation-help dialog, a web page, a mail composer or a thanks dialog. The two dialogs it
 * creates are kept in fields, so dismissDialogs can close them later.
 */
package com.lorvirio.asm.ui.toolbar;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lorvirio.asm.R;
import com.lorvirio.asm.preferences.AppPreferences;
import com.lorvirio.asm.strings.StringResources;
import com.lorvirio.asm.ui.ThanksDialog;
import com.lorvirio.asm.volume.ThemeUtils;

public class TopToolbar {
	private Activity activity;
	private Toolbar toolbar;
	private ImageButton menuButton;
	private PopupMenu popupMenu;
	private AlertDialog menuDialog;
	private ThanksDialog thanksDialog;

	public TopToolbar(final Activity activity, int activityNameId) {
		this.activity = activity;
		this.toolbar = (Toolbar) activity.findViewById(R.id.toolbar_top);
		// The title comes from StringResources by resource id rather than straight from the
		// activity's resources.
		String s = StringResources.getString(activity, activityNameId);
		((TextView)toolbar.findViewById(R.id.tb_activity_name)).setText(s);
		
		this.menuButton = (ImageButton)this.toolbar.findViewById(R.id.tb_right_menu);
		
		// The popup is styled with the current theme's popup style, and the same wrapped context
		// is used again for the helper that shows the menu.
		Context context = new ContextThemeWrapper(this.activity, ThemeUtils.getPopupStyle(this.activity));
		this.popupMenu = new PopupMenu(context, menuButton);
		this.popupMenu.getMenuInflater().inflate(R.menu.top_right_menu, this.popupMenu.getMenu());
		
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Items are dispatched by their order value from the menu resource, not by
						// their ids, so reordering the menu file changes which action runs.
						switch (item.getOrder()) {
						case 0:
							try {
								activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
										.parse("market://details?id="
												+ StringResources.getString(activity, R.string.APP_PACKAGE_NAME))));
							} catch (Exception e) {
							}
							break;
						case 1:
						    // English fallback text, kept when the language check fails.
						    String content = "Contribute to the app by translating about 400 words into your native language and get many Premium tokens for you, your friends and your family." ;
	                        try {
                                // getLanguage may throw, and then the default text stays.
                                if (StringResources.getLanguage().equals("es")) {
                                    content = "Contribute to the app by improving the Spanish translation and get many Premium tokens for you, your friends and your family." ;
                                }
                            } catch (Exception e1) {
                            }

						    AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeUtils.getDialogTheme(activity))
                                .setTitle(R.string.SA_TRANSLATION)
                                .setMessage(content)
                                .setPositiveButton(R.string.SA_ABOUT_CONTACT_TITLE,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                sendEmail(activity, new String[]{"contact@app-support.example"},
                                                        StringResources.getString(activity,
                                                                R.string.SA_TRANSLATION), false);
                                                dialog.dismiss();
                                            }
                                        })
                                .setNegativeButton(R.string.DG_CANCEL, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).setIcon(R.drawable.ic_g_translate_white);
                                // The white icon set on the builder is replaced with the dark
                                // variant on a light theme.
                                if (ThemeUtils.isLightTheme(activity)) builder.setIcon(R.drawable.ic_g_translate);
						    
						    // Stored in a field so dismissDialogs can close it.
						    menuDialog = builder.create();
						    menuDialog.show();
							break;
						case 2:
							try {
								activity.startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse("http://app-homepage.example/")));
							} catch (Exception e) {
							}
							break;
						case 3:
							sendEmail(activity, new String[] { "contact@app-support.example" },
									StringResources.getString(activity, R.string.PS_TITLE), true);
							break;
						case 4:
							thanksDialog = new ThanksDialog(activity);
							thanksDialog.show();
							break;
						}
						// Returns false for every item, including ones that match no case.
						return false;
					}
				});
				// This only ever makes the rate item visible; nothing here hides it again.
				if (AppPreferences.isRated(activity)){
					popupMenu.getMenu().findItem(R.id.trm_rate).setVisible(true);
				}
				
				try
				{
				    // These two items are hidden on every tap. The try block ignores the
				    // null-pointer exception that a missing item would cause.
				    popupMenu.getMenu().findItem(R.id.trm_translation).setVisible(false);
                    popupMenu.getMenu().findItem(R.id.trm_contact).setVisible(false);
				}
				catch (Exception e)
				{
				}

				// The menu is shown through MenuPopupHelper, anchored to the menu button, instead
				// of by calling popupMenu.show().
				MenuPopupHelper menuPopupHelper = new MenuPopupHelper(context, popupMenu.getMenu(), menuButton);
				menuPopupHelper.show();
			}
		});
	}
	
	public Toolbar getToolbar() {
		return this.toolbar;
	}
	
	private void sendEmail(Activity activity, String[] recipients, String subject, boolean addDeviceInfo) {
		// A mailto URI with ACTION_SENDTO limits the chooser to email apps.
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_EMAIL, recipients);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// Device string in the form "MANUFACTURER MODEL, Android RELEASE".
		String version = Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE;
		// This second put replaces the subject set just above. When addDeviceInfo is true, the
		// subject "Title" becomes "Title [MANUFACTURER MODEL, Android RELEASE]".
		intent.putExtra(Intent.EXTRA_SUBJECT, addDeviceInfo ? subject + " [" + version + "]" : subject);
		// If no app can handle the intent, nothing happens and no error reaches the user.
		if (intent.resolveActivity(activity.getPackageManager()) != null) {
			try {
				activity.startActivity(intent);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Closes only the two dialogs held in fields. The popup menu is left as it is, and a null
	 * field is skipped.
	 */
	public void dismissDialogs() {
		try
		{
			if (menuDialog !=null) menuDialog.dismiss();
			if (thanksDialog !=null) thanksDialog.dismiss();
		}
		catch (Exception e)
		{
		}
	}
}
