/*
 * Builds an About screen from a MaterialAbout AboutBuilder chain in onCreate, then restyles some
 * of the views that builder produced and prepares a licenses dialog. onCreate composes a help
 * intent and a diagnostic email body, sets the built view as content, calls checkPermissions to
 * adjust the layout, and then calls addLicenses to build licenseDialog. The builder's license
 * action is wired to onExitClicked, which shows that dialog, so the dialog held in the field can
 * only appear once addLicenses has run.
 */
package com.elvotra.siju;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.psdev.licensesdialog.LicensesDialog;
import de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20;
import de.psdev.licensesdialog.licenses.GnuGeneralPublicLicense20;
import de.psdev.licensesdialog.licenses.MITLicense;
import de.psdev.licensesdialog.model.Notice;
import de.psdev.licensesdialog.model.Notices;

public class AboutActivity extends MainActivity {


    /**
     * Body text for the feedback email link. It stays empty when the package lookup in onCreate
     * throws, because the assignment that fills it comes after that lookup.
     */
    private String versionInfo;

    /**
     * Built by addLicenses and shown by onExitClicked; null until addLicenses runs.
     */
    private LicensesDialog licenseDialog;

    public AboutActivity(){
        versionInfo="";
    }

    /**
     * Restyles views created by the AboutBuilder, so it must run after setContentView. It hides
     * the app icon and name and gives the data block a top margin of 40dp converted to pixels, for
     * example 80 px at a display density of 2.0. It also makes the name text bold, 33sp and in the
     * accent colour.
     */
    private void checkPermissions() {

        findViewById(R.id.app_icon).setVisibility(View.GONE);
        findViewById(R.id.app_name).setVisibility(View.GONE);
        int dips = 40;
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, getResources().getDisplayMetrics());
        LinearLayout personal_data = findViewById(R.id.ll_data);

        // The cast assumes ll_data sits directly inside a FrameLayout; layout params from any
        // other parent would throw ClassCastException here.
        FrameLayout.LayoutParams params=(FrameLayout.LayoutParams)personal_data.getLayoutParams();

        params.setMargins(0, px, 0, 0);

        personal_data.setLayoutParams(params);

        TextView me = findViewById(R.id.name);
        me.setTextColor(ContextCompat.getColor(AboutActivity.this,R.color.colorAccent));
        me.setTextSize(TypedValue.COMPLEX_UNIT_SP, 33);
        me.setTypeface(me.getTypeface(), Typeface.BOLD);
        RelativeLayout container = findViewById(R.id.footer);

        // Appends the shared footer into the footer container of the built layout.
        com.elvotra.siju.AuthScreenBuilder.addFooter(this, container);
    }

    /**
     * Bound as the builder's license action; the null check keeps a tap from failing if the dialog
     * has not been built yet.
     */
    private void onExitClicked(View view) {
        if (licenseDialog!=null)
        licenseDialog.show();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Intent for the help action; it carries the account type as the isNauta extra.
        final Intent helpIntent = new Intent(this, IntroActivity.class);
        helpIntent.setAction(actionHelp());
        helpIntent.putExtra("isNauta",AppSettings.getInstance(this).isNautaAccount());
        // If getPackageInfo throws, the diagnostic text is never built and the email body stays
        // the empty string set by the constructor.
        try {
            versionInfo = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // The looked-up version name is replaced by a block of OS and device details, which is
            // passed below as the body of the feedback email.
            versionInfo="\n\n-----------------------------"+"\n"+"Por favor, no elimine esta informaci\u00f3n"
                    + "\n Sistema Operativo: Android "+"\n  versi\u00f3n: "+ Build.VERSION.RELEASE
                    + "\n Versi\u00f3n de App: 5.9(109)"+"\n Device Brand: "+ Build.BRAND
                    + "\n Modelo: "+ Build.MODEL +"\n Fabricante "+Build.MANUFACTURER;


        } catch (PackageManager.NameNotFoundException e) {
        }

        // Picks the header icon from the account type.
        int idIcon=AppSettings.getInstance(this).isNautaAccount()?R.mipmap.ic_launcher_nauta:R.mipmap.ic_launcher;
        String appInfo = AppSettings.getVersionLabel(this);
        // Builds the whole About view in one chain and makes the result the content view. It
        // covers the header, photo and cover, the store, social, website and feedback email links
        // (with versionInfo as the email body), and the rating, share, update, help and license
        // actions.
        setContentView(com.vansuita.materialabout.builder.AboutBuilder.with(this).setAppIcon(idIcon).setAppName(R.string.app_name).setPhoto(R.drawable.siju_3o).setCover(R.drawable.about).setLinksAnimated(true).setDividerDashGap(13).setName(MaterialAboutActivity.Constants.DEFAULT_STYLE).setSubTitle(appInfo+" (109)").setLinksColumnsCount(4).setBrief(getText(R.string.description_app).toString()).addGooglePlayStoreLink("com.elvotra.siju").addFacebookLink("examplemessenger").addEmailLink("support@chat-app.example", "Feedback V.109", versionInfo).addWebsiteLink("https://www.chat-app.example").addFiveStarsAction().addShareAction("SIJ\u00da Mensajer\u00eda Instant\u00e1nea","Hola, SIJ\u00da es la app de mensajer\u00eda que uso para chatear con todos mis amigos. \n Desc\u00e1rgala desde https://www.chat-app.example").addUpdateAction().setActionsColumnsCount(2).addHelpAction(helpIntent).addLicenseAction(this::onExitClicked).setWrapScrollView(true).setShowAsCard(true).build());
        // Both calls depend on the content view set above: the first looks up its views, and the
        // second prepares the dialog that its license action opens.
        checkPermissions();
        addLicenses();

    }

    private void addLicenses()
    {
        final Notices notices = new Notices();
        notices.addNotice(new Notice("Material Design ProgressBar", "", "Copyright 2015 Lin Morrow", new ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("Material Dialogs", "https://evanhollis.example", "", new MITLicense()));
        notices.addNotice(new Notice("app-theme-engine", "https://evanhollis.example", "Copyright 2016 Evan Hollis", new ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("CircularReveal", "", "Copyright (c) 2014 Rovantis", new MITLicense()));
        notices.addNotice(new Notice("MaterialAbout", "", "Copyright (c) 2016 Paulo Mendes Ribeiro", new MITLicense()));
        notices.addNotice(new Notice("Contacts", "", "Copyright 2016 Oren Talmi", new ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("Matisse", "", " Copyright 2017 Zhihu Inc", new ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("AVLoadingIndicatorView", "", "Copyright 2015 sam lee", new ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("uCrop", "", "Copyright 2017, Yalantis", new ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("ImageLetterIcon", "", "Copyright 2015 Ravi Kumar", new ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("Emoji", "", "Copyright (C) 2016 Vanniktech - Jonas Weber", new ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("emoji-java", "", "Copyright (c) 2014-present Marc LEBRUN mlebrun@mail.example", new MITLicense()));
        notices.addNotice(new Notice("Secure-preferences", "", "Copyright (C) 2013, Tom Fischer, Alan Price-Moore", new ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("CountryCodePickerProject", "", "Copyright (C) 2016 Vikram Desai", new ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("JavaMail", "", "", new GnuGeneralPublicLicense20()));
        notices.addNotice(new Notice("Glide", "", "Copyright 2014 Google, Inc. All rights reserved", new ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("floatingsearchview", "", "Copyright (C) 2015 Eli R", new ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("Sugar", "", "Copyright (C) 2012 by Arun Menon", new MITLicense()));
        notices.addNotice(new Notice("Compressor", "", "Copyright (c) 2016 Korvel", new ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("MaterialChipsInput", "", "Copyright 2017 jdlmx", new ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("BadgeView", "", "", new ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("TedPermission", "", "Copyright 2017 Min Cho", new ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("commons-io", "", "", new ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("jsoup", "", "", new MITLicense()));
        notices.addNotice(new Notice("apache-mime4j-core", "", "", new ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("SafeContentResolver", "", "", new ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("MaterialSearchView", "", "", new ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("TokenAutoComplete", "", "", new ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("IconHandler", "", "Copyright (c) 2016 Paulo Mendes Ribeiro", new MITLicense()));
        notices.addNotice(new Notice("Android About", "", "Copyright (c) 2016 Paulo Mendes Ribeiro", new MITLicense()));
        notices.addNotice(new Notice("Calligraphy", "", "Copyright 2013 Peter Holmes", new ApacheSoftwareLicense20()));
        notices.addNotice(new Notice("Gson", "", "Copyright 2008 Google Inc", new ApacheSoftwareLicense20()));

        licenseDialog=
                new LicensesDialog.Builder(this)
                        .setNotices(notices)
                        .setCloseText(R.string.close)
                        .setTitle(R.string.title_licences)
                        .setIncludeOwnLicense(true)
                        .build();
    }

}
