/*
 * Shows the player's promotion campaigns and lets them redeem a promo code, and on Google builds
 * it gathers ad consent and offers a rewarded video. onCreate sends users without a login token to
 * WelcomeActivity, binds the promo-code button and starts the consent flow. Once consent allows
 * ads, initializeMobileAdsSdk initializes Mobile Ads a single time and loads a rewarded ad, which
 * enables the video button. update refreshes the campaigns and the ICU count before calling
 * super.update(), and updateUI rebuilds the campaign list from them.
 */
package de.elvevio.android.kickitout;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.model.PromotionCampaign;
import de.elvevio.android.kickitout.ui.PromotionViewProvider;
import de.elvevio.android.tools.DialogTools;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class PromotionActivity extends BaseKickitoutActivity {
  /**
   * Starts as an empty list so updateUI can iterate safely before the first update.
   */
  protected List<PromotionCampaign> campaigns = Collections.emptyList();
  /**
   * Number of inventory entities of type "ICU", refreshed in update and inserted for "$c" in the
   * getruby text.
   */
  private int icu;
  protected ConsentInformation consentInformation;
  private Handler handler = new Handler();
  /**
   * Both the consent-form callback and onCreate may call initializeMobileAdsSdk; this flag lets
   * MobileAds.initialize run at most once.
   */
  private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);


  private static final String REWARDED_AD_BLOCK_ID = "ca-app-pub-0000000000000000/0000000000";
  /**
   * Set when an ad loads and cleared when it is dismissed; null means there is nothing to show.
   */
  private RewardedAd rewardedAd;

  /**
   * Returns silently if no ad is loaded. When the reward is earned, it builds an order id from the
   * team id and the current millis (team 42 at 1000 ms gives "reward_42_1000") and confirms the
   * payment on the server with provider "admob" behind a progress dialog.
   */
  private void startRewardedVideo() {
    if (rewardedAd == null) {
      return;
    }

    rewardedAd.show(this, new OnUserEarnedRewardListener() {
      @Override
      public void onUserEarnedReward(RewardItem rewardItem) {
        String orderId = "reward_" + getTeam().getId() + "_"
          + System.currentTimeMillis();
        Log.i(getClass().getSimpleName(), "we get the reward: " + rewardItem.getType() + " x" + rewardItem.getAmount());
        String orderReference = "998";
        DialogTools.doWithProgressDialog(PromotionActivity.this, getString(R.string.waitforserver),
          () -> finishPaymentOnServer(orderId, orderReference, "admob"));
      }
    });
  }

  public void initializeMobileAdsSdk() {
    Log.i("KiO", "we have consent, init mobileAds");
    // getAndSet returns the previous value, so every call after the first returns here; the log
    // line above still runs on each call.
    if (isMobileAdsInitializeCalled.getAndSet(true)) {
      return;
    }

    // Initialize the Google Mobile Ads SDK.
    MobileAds.initialize(this, initializationStatus -> {
      // Ads are requested only if consent still permits them when initialization completes.
      if (consentInformation.canRequestAds()) {
        // Request an ad.
        RewardedAd.load(PromotionActivity.this, REWARDED_AD_BLOCK_ID,
          new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd ad) {
              rewardedAd = ad;
              rewardedAd.setFullScreenContentCallback(
                new FullScreenContentCallback() {
                  @Override
                  public void onAdDismissedFullScreenContent() {
                    // After dismissal startRewardedVideo returns early until another ad is loaded.
                    rewardedAd = null;
                  }

                  @Override
                  public void onAdShowedFullScreenContent() {
                  }
                });

              Log.i("KiO", "rewarded app loaded");
              // Re-enables the button that onCreate disabled and binds it to show the loaded ad.
              findViewById(R.id.startRewardedVideo).setEnabled(true);
              bindAnimatedButton(R.id.startRewardedVideo, () -> startRewardedVideo());
            }
          });
      }
    });
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    String loginToken = LoginTokenProvider.get();
    // finish() does not end onCreate, so onCreate returns right after the redirect.
    if (TextUtils.isEmpty(loginToken)) {
      startActivity(new Intent(this, WelcomeActivity.class));
      finish();
      return;
    }

    setContentView(R.layout.promotion);

    Intent i = getIntent();
    // Prefills the code field when the launching intent carries a "promocode" extra.
    if (i.hasExtra("promocode")) {
      fillTextView(R.id.promocode, i.getStringExtra("promocode"));
    }

    bindAnimatedButton(R.id.send, () -> {
      // Activation runs off the UI thread, and the dialog is posted through the handler, which was
      // created with the activity and so runs on the main thread.
      executeInBackground(() -> {
        int promocodesActivated = activatePromocode(((TextView) findViewById(R.id.promocode)).getText().toString());
        handler.post(() ->
          DialogTools.showDialog(PromotionActivity.this, promocodesActivated > 0 ? R.string.extinstallsuccess : R.string.warn_promocode,
            R.drawable.menuicon_promotion));

      });
    });

    if (isGoogle()) {
      ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
      Log.i("KiO", "requesting consent information...");
      consentInformation = UserMessagingPlatform.getConsentInformation(this);
      // The consent update is asynchronous; its success callback shows the form if needed and then
      // initializes ads when they are allowed.
      consentInformation.requestConsentInfoUpdate(this, params, () -> {
          Log.i("KiO", "consent info updated");
          UserMessagingPlatform.loadAndShowConsentFormIfRequired(PromotionActivity.this, formError -> {
            if (formError != null) {
              // Consent gathering failed.
              Log.w("KiO", String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
            }

            // Consent has been gathered.
            if (consentInformation.canRequestAds()) {
              initializeMobileAdsSdk();
            }
          });
        },
        requestConsentError -> {
          // Consent gathering failed.
          Log.w("KiO", String.format("%s: %s", requestConsentError.getErrorCode(), requestConsentError.getMessage()));
        });
      // Checks consent kept from an earlier session right away, so ads can start without waiting
      // for the update; the atomic flag prevents a second initialization.
      if (consentInformation.canRequestAds()) {
        initializeMobileAdsSdk();
      }
    }

    // The video button stays disabled until an ad loads or a "rewarded_ads" campaign appears.
    disableButton(findViewById(R.id.startRewardedVideo));
  }

  @Override
  protected void update() {
    campaigns = getAvailablePromotionCampaigns();
    icu = CachedInventory.getInstance().countInventoryEntityByType("ICU");
    super.update();
  }

  @Override
  protected void updateUI() {
    ViewGroup container = findViewById(R.id.container);
    // Clearing the container first keeps repeated updates from adding duplicate campaign views.
    container.removeAllViews();
    for (PromotionCampaign c : campaigns) {
      // The "rewarded_ads" campaign gets no view of its own; it only enables the video button.
      if (c.getId().equals("rewarded_ads")) {
        findViewById(R.id.startRewardedVideo).setEnabled(true);
      } else {
        // Clicking a campaign view opens the URL stored in its TAGKEY_ACTION tag.
        container.addView(new PromotionViewProvider(v -> showUrl((String) v.getTag(R.id.TAGKEY_ACTION)), c)
          .createView(getLayoutInflater()));
      }
    }

    ((TextView) findViewById(R.id.getruby)).setText(getString(R.string.icu_info).replace("$c", Integer.toString(icu)));
  }


}
