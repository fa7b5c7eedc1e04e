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

import de.psdev.licensesdialog.b_2;
import de.psdev.licensesdialog.a.a_2;
import de.psdev.licensesdialog.a.g;
import de.psdev.licensesdialog.a.m;
import de.psdev.licensesdialog.model.Notice;
import de.psdev.licensesdialog.model.Notices;

/**
 * About screen built from a builder chain, with a licence dialog prepared during onCreate.
 */
public class AboutActivity extends MainActivity {


    private String versionInfo;

    private b_2 licenseDialog;

    /**
     * If the package lookup in onCreate throws, versionInfo stays empty and the feedback carries
     * no device details.
     */
    public AboutActivity(){
        versionInfo="";
    }

    /**
     * Only adjusts the layout: hides the icon and name, adds a 40dp top margin, restyles the name
     * and adds the footer. It must run after setContentView because it looks these views up.
     */
    private void checkPermissions() {

        findViewById(R.id.app_icon).setVisibility(View.GONE);
        findViewById(R.id.app_name).setVisibility(View.GONE);
        int dips = 40;
        // Converts dp to pixels for the current density. For example, a density of 2.0 gives 80
        // px.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, getResources().getDisplayMetrics());
        LinearLayout personal_data = findViewById(R.id.ll_data);

        // Assumes ll_data sits inside a FrameLayout. Any other parent throws ClassCastException
        // here.
        FrameLayout.LayoutParams params=(FrameLayout.LayoutParams)personal_data.getLayoutParams();

        params.setMargins(0, px, 0, 0);

        personal_data.setLayoutParams(params);

        TextView me = findViewById(R.id.name);
        me.setTextColor(ContextCompat.getColor(AboutActivity.this,R.color.colorAccent));
        me.setTextSize(TypedValue.COMPLEX_UNIT_SP, 33);
        me.setTypeface(me.getTypeface(), Typeface.BOLD);
        RelativeLayout container = findViewById(R.id.footer);

        com.elvotra.siju.FooterHelper.addFooter(this, container);
    }

    private void onExitClicked(View view) {
        // licenseDialog is only assigned by addLicenses, so the check covers an exit before that
        // has run.
        if (licenseDialog!=null)
        licenseDialog.b();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent helpIntent = new Intent(this, IntroActivity.class);
        helpIntent.setAction(actionHelp());
        // IntroActivity gets the help action and the account's Nauta flag.
        helpIntent.putExtra("isNauta",AccountSettings.getInstance(this).isNautaAccount());
        try {
            versionInfo = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // This text goes in as the feedback body. The Spanish line asks the user not to delete
            // it, and the rest lists the OS release, brand, model and manufacturer.
            versionInfo="\n\n-----------------------------"+"\n"+"Por favor, no elimine esta informaci\u00f3n"
                    + "\n Sistema Operativo: Android "+"\n  versi\u00f3n: "+ Build.VERSION.RELEASE
                    + "\n Versi\u00f3n de App: 5.9(109)"+"\n Device Brand: "+ Build.BRAND
                    + "\n Modelo: "+ Build.MODEL +"\n Fabricante "+Build.MANUFACTURER;


        } catch (PackageManager.NameNotFoundException e) {
        }

        // Nauta accounts get their own launcher icon on this screen.
        int idIcon=AccountSettings.getInstance(this).isNautaAccount()?R.mipmap.ic_launcher_nauta:R.mipmap.ic_launcher;
        String appInfo = AppSettings.getVersionLabel(this);
        // The number 109 appears here twice, in the label and the feedback subject. It must match
        // the version code sent by UserServices.
        setContentView(com.vansuita.materialabout.a.a_2.a(this).d(idIcon).a(R.string.app_name).b(R.drawable.siju_3o).c(R.drawable.about).a(true).g(13).a(MaterialAboutActivity.Constants.DEFAULT_STYLE).b(appInfo+" (109)").f(4).c(getText(R.string.description_app).toString()).f("com.elvotra.siju").e("examplemessenger").a("support@chat-app.example", "Feedback V.109", versionInfo).g("https://www.chat-app.example").a().b("SIJ\u00da Mensajer\u00eda Instant\u00e1nea","Hola, SIJ\u00da es la app de mensajer\u00eda que uso para chatear con todos mis amigos. \n Desc\u00e1rgala desde https://www.chat-app.example","").b().e(2).a(helpIntent).b(this::onExitClicked).b(true).c(true).B());
        checkPermissions();
        // Runs after the layout is set. Each new library needs a Notice appended there.
        addLicenses();

    }

    private void addLicenses()
    {
        final Notices notices = new Notices();
        notices.a(new Notice("Material Design ProgressBar", "", "Copyright 2015 Lin Morrow", new a_2()));
        notices.a(new Notice("Material Dialogs", "https://evanhollis.example", "", new m()));
        notices.a(new Notice("app-theme-engine", "https://evanhollis.example", "Copyright 2016 Evan Hollis", new a_2()));
        notices.a(new Notice("CircularReveal", "", "Copyright (c) 2014 Rovantis", new m()));
        notices.a(new Notice("MaterialAbout", "", "Copyright (c) 2016 Paulo Mendes Ribeiro", new m()));
        notices.a(new Notice("Contacts", "", "Copyright 2016 Oren Talmi", new a_2()));
        notices.a(new Notice("Matisse", "", " Copyright 2017 Zhihu Inc", new a_2()));
        notices.a(new Notice("AVLoadingIndicatorView", "", "Copyright 2015 sam lee", new a_2()));
        notices.a(new Notice("uCrop", "", "Copyright 2017, Yalantis", new a_2()));
        notices.a(new Notice("ImageLetterIcon", "", "Copyright 2015 Ravi Kumar", new a_2()));
        notices.a(new Notice("Emoji", "", "Copyright (C) 2016 Vanniktech - Jonas Weber", new a_2()));
        notices.a(new Notice("emoji-java", "", "Copyright (c) 2014-present Marc LEBRUN mlebrun@mail.example", new m()));
        notices.a(new Notice("Secure-preferences", "", "Copyright (C) 2013, Tom Fischer, Alan Price-Moore", new a_2()));
        notices.a(new Notice("CountryCodePickerProject", "", "Copyright (C) 2016 Vikram Desai", new a_2()));
        notices.a(new Notice("JavaMail", "", "", new g()));
        notices.a(new Notice("Glide", "", "Copyright 2014 Google, Inc. All rights reserved", new a_2()));
        notices.a(new Notice("floatingsearchview", "", "Copyright (C) 2015 Eli R", new a_2()));
        notices.a(new Notice("Sugar", "", "Copyright (C) 2012 by Arun Menon", new m()));
        notices.a(new Notice("Compressor", "", "Copyright (c) 2016 Korvel", new a_2()));
        notices.a(new Notice("MaterialChipsInput", "", "Copyright 2017 jdlmx", new a_2()));
        notices.a(new Notice("BadgeView", "", "", new a_2()));
        notices.a(new Notice("TedPermission", "", "Copyright 2017 Min Cho", new a_2()));
        notices.a(new Notice("commons-io", "", "", new a_2()));
        notices.a(new Notice("jsoup", "", "", new m()));
        notices.a(new Notice("apache-mime4j-core", "", "", new a_2()));
        notices.a(new Notice("SafeContentResolver", "", "", new a_2()));
        notices.a(new Notice("MaterialSearchView", "", "", new a_2()));
        notices.a(new Notice("TokenAutoComplete", "", "", new a_2()));
        notices.a(new Notice("IconHandler", "", "Copyright (c) 2016 Paulo Mendes Ribeiro", new m()));
        notices.a(new Notice("Android About", "", "Copyright (c) 2016 Paulo Mendes Ribeiro", new m()));
        notices.a(new Notice("Calligraphy", "", "Copyright 2013 Peter Holmes", new a_2()));
        notices.a(new Notice("Gson", "", "Copyright 2008 Google Inc", new a_2()));

        licenseDialog=
                new b_2.a_2(this)
                        .a(notices)
                        .b(R.string.close)
                        .a(R.string.title_licences)
                        .a(true)
                        .a();
    }

}
