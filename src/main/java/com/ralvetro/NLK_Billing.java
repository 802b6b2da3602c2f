/*
 * Wraps the in-app billing service from the com.android.vending package in static methods that
 * report to the game through main.DoEvent on the "shop" channel, with the handle stored by
 * InitShop. Init binds the service, and once it connects every owned SKU is written to the
 * registry as "SHOP_<sku>" = "1", which IsItemPurchased reads. PurchaseItem starts the buy flow
 * and remembers the id in defaultSKU. The activity must forward the result to onActivityResult.
 * RequestItemInfo fills itemInfoList, which GetItemInfo then returns one entry per call.
 */
package com.ralvetro;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NLK_Billing 
{
	final static String TAG = "NLK_Billing";

	/**
	 * Set true on connect and false on disconnect; IsSupported refreshes it from the service while
	 * bound.
	 */
	static private boolean bSupported;
	static private IInAppBillingService mService; 
	/**
	 * Non-null while bound; Init checks it to avoid binding twice, and Exit clears it so a later
	 * Init binds again.
	 */
	static private ServiceConnection mServiceConn;
	
	/**
	 * Cursor into itemInfoList for GetItemInfo; reset to 0 whenever the list is rebuilt.
	 */
	static private int itemInfoIndex;
	
	static public RalveTroActivity main;
	static public long  handle;

	// Billing response codes
	final static int BILLING_API_VERSION = 3;
	final static int RESULT_OK = 0;
	final static int RESULT_USER_CANCELED = 1;
	final static int RESULT_BILLING_UNAVAILABLE = 3;
	final static int RESULT_ITEM_UNAVAILABLE = 4;
	final static int RESULT_DEVELOPER_ERROR = 5;
	final static int RESULT_ERROR = 6;
	final static int RESULT_ITEM_ALREADY_OWNED = 7;
	final static int RESULT_ITEM_NOT_OWNED = 8;	
	/**
	 * onActivityResult ignores any result whose request code differs from this one.
	 */
	final static int REQUEST_CODE = 1001;
	
	// BillingItemInfo data structure
	static private ArrayList<BillingItemInfo> itemInfoList;
	
	/**
	 * Id last passed to PurchaseItem, reported when a result carries no product id or carries the
	 * debug test id.
	 */
	static private String defaultSKU;
	
	static public boolean Init(RalveTroActivity _main) 
	{
		// The list and cursor reset on every Init, even when the service is already bound.
		itemInfoList = new ArrayList<NLK_Billing.BillingItemInfo>();
		itemInfoIndex = 0;
		
		// Only the first call binds and sets main; a repeated Init keeps the existing connection.
		if (mServiceConn == null) 
		{
			main = _main;
			mServiceConn = new ServiceConnection() 
			{
				@Override
				public void onServiceDisconnected(ComponentName name) 
				{
					mService = null;
					bSupported = false;
				}

				@Override
				public void onServiceConnected(ComponentName name, IBinder service) 
				{
					mService = IInAppBillingService.Stub.asInterface(service);
					bSupported = true;
					// Owned items are synced as soon as the service is available, so
					// IsItemPurchased reflects earlier purchases.
					getPurchasedItems();
				}
			};

			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			// An explicit package is required because bindService rejects implicit intents on
			// newer Android versions.
			serviceIntent.setPackage("com.android.vending");
			main.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		}

		// Placeholder reported if a purchase result arrives before any PurchaseItem call.
		defaultSKU="@unknown@";
		
		return true;
	}

	static public void Exit() 
	{
		if (mServiceConn != null) 
		{
			main.unbindService(mServiceConn);
			mServiceConn = null;
		}

		itemInfoList = null;
	}

	static public void InitShop(long _handle)
	{
		handle = _handle;
	}
	
	/**
	 * Marks each owned SKU in the registry, e.g. "coins100" becomes key "SHOP_coins100" = "1";
	 * nothing is ever unmarked here, and any exception is logged and swallowed.
	 */
	public static void getPurchasedItems() {
		try
		{
			// Get owned packages
			Bundle ownedItems = null;
			String continuationToken = null;
			do{
					ownedItems =mService.getPurchases(BILLING_API_VERSION,main.getPackageName(),"inapp",continuationToken);

					int response = ownedItems.getInt("RESPONSE_CODE");
					if (response == 0) 
					{
						ArrayList<String> ownedSkus =ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
						for (String sku:ownedSkus)
						{
							main.Registry_SetKey("SHOP_"+sku,"1");	
						}
					}
			}while (continuationToken != null);
		}catch (Exception e) 
		{
			RalveTroActivity.DebugLog("NLK_Billing :: getPurchasedItems");
		}
	}

	/**
	 * Returns false while unbound; otherwise caches the isBillingSupported answer, and if the
	 * query throws, returns the previous cached value.
	 */
	public static boolean IsSupported()
	{
		if (mService != null) 
		{
			try {
				bSupported =( mService.isBillingSupported(3, main.getPackageName(), "inapp")==0);
				
			} catch (Exception e) {

				e.printStackTrace();
			}
			return bSupported;
		}
		return false;
	}
	
	// Trigger Purchase Sequence
	public static void PurchaseItem(String id)
	{
		// Unsupported billing is reported at once with code 4, e.g. "sword|@I4", and no flow
		// starts.
		if (IsSupported()==false)
		{
			main.DoEvent("shop", "PURCHASEITEM", id+"|@I4", handle);
			return;
		}
	    
		try
		{
			RalveTroActivity.DebugLog("PACKAGENAME:"+main.getPackageName());
			RalveTroActivity.DebugLog("ID:"+id);
			RalveTroActivity.DebugLog("PAYLOAD:"+main.GetMACAddress());

			String _id = id;
			
			// In debug mode the request goes to the static test product, and onActivityResult maps
			// that id back to defaultSKU.
			if (RalveTroActivity.DEBUG_MODE>0) 
				_id = "android.test.purchased";
			
			Bundle buyIntentBundle = mService.getBuyIntent(BILLING_API_VERSION, main.getPackageName(),
					_id, "inapp", main.GetMACAddress());
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			
			// Recorded before launching so onActivityResult can name the item even without
			// purchase data.
			defaultSKU = id;
			main.startIntentSenderForResult(pendingIntent.getIntentSender(),
					REQUEST_CODE, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
					Integer.valueOf(0));

		}catch (Exception e) 
		{
			RalveTroActivity.DebugLog("NLK_Billing :: PurchaseItem");
		}


	}

	// This function needs to be called from the Game - Main onActivityResult Virtual Function
		public static void onActivityResult(int requestCode,int resultCode, Intent data)
		{
			if (requestCode == REQUEST_CODE) 
			{
				// A missing RESPONSE_CODE extra defaults to 0 and is treated as success.
				int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

				// Codes sent to the game: response 0 gives "0", 1 gives "6", 3 gives "4", 4 gives
				// "2", 5 gives "3", and anything else gives "1".
				String lastError = "1";
				String retProduct = defaultSKU;
			    //OK!
				switch (responseCode)
				{
				case 0:
					
					lastError = "0";
					break;
					
				//user canceled
				case 1:
					
					lastError = "6";
					break;
				
				
				//BILLING UNAVAILABLE
				case 3:
					
					
					lastError = "4";
					break;
					
				//ITEM UNAVAILABLE
				case 4:
					
					
					lastError = "2";
					break;
					
				//DEVELOPER ERROR
				case 5:
					
					
					lastError = "3";
					break;
					
				//ERROR
				case 6:
					
					
					lastError = "1";
					break;

				default:
					lastError = "1";
				}

				// productId from the purchase JSON replaces defaultSKU; a JSONException before
				// that field leaves defaultSKU in place.
				if (purchaseData != null)
				{

					try 
					{
						JSONObject jo = new JSONObject(purchaseData);
						String OrderID = jo.getString("orderId");
						String packageName = jo.getString("packageName");
						retProduct = jo.getString("productId");
						String purchaseTime = jo.getString("purchaseTime");
						String payLoad = jo.getString("developerPayLoad");
						String purchaseToken = jo.getString("purchaseToken");
					 
					}catch (JSONException e) 
					{
						e.printStackTrace();
					}
										
				}
					
				// An OK activity result overrides the mapped code: response 3 maps to "4", but
				// with RESULT_OK the item is registered and "0" is sent.
				if (resultCode == Activity.RESULT_OK) 
				{
						//If Purchased
						main.Registry_SetKey("SHOP_"+retProduct,"1");
						lastError = "0";
				}

				if ("android.test.purchased".equals(retProduct))
				{
					retProduct = defaultSKU;
				}
				
				//Debe Mandar el ProductoSKU en vez del ID del Shop
				main.DoEvent("shop", "PURCHASEITEM", retProduct+"|@I"+lastError, handle);;
					
			}

		}
		
		//Esta funcion se usa para verificar si un Item del Shop ya fue comprado!
		public static boolean IsItemPurchased(String _id)
		{
			// Only the exact value "1" counts as purchased.
			if (main.Registry_GetKey("SHOP_"+_id).equals("1"))
				return true;
			else
				return false;
		}
		
		
	    static public class BillingItemInfo
	    {
	    	String sku;
	    	String price;
	    	String title;
	    	String desc;
	    	String type;
	    	
	    }

	    
	    public static boolean RequestItemInfo (ArrayList<String> productList)
		{
	    	boolean retVal = false;
	    	
			try
			{
				Bundle products= new Bundle();
				
				products.putStringArrayList("ITEM_ID_LIST",productList);
				
				Bundle itemInfoBundle = mService.getSkuDetails(BILLING_API_VERSION,	main.getPackageName(), "inapp", products);
			
				itemInfoList.clear();
				itemInfoIndex=0;
				
				int response = itemInfoBundle.getInt("RESPONSE_CODE");
				if (response == RESULT_OK) 
				{
					ArrayList<String> responseList = itemInfoBundle.getStringArrayList("DETAILS_LIST");
					
					for (String thisResponse:responseList)
					{
						// A malformed entry throws to the catch, keeping entries added so far and
						// sending no event.
						JSONObject object = new JSONObject(thisResponse);
						BillingItemInfo itemInfo = new BillingItemInfo();
						itemInfo.sku = object.getString("productId");
						itemInfo.price = object.getString("price");
						itemInfo.title = object.getString("title");
						itemInfo.desc = object.getString("description");
						itemInfo.type = object.getString("type");
						
						itemInfoList.add(itemInfo);
					}
					
	    			main.DoEvent("shop", "REQUESTITEMINFO", "@I0", handle);
					retVal = true;
				}
			
			} catch (Exception e) {
				
				RalveTroActivity.DebugLog("NLK_Billing :: RequestItemInfo");
			}
			return retVal;
		}
	    
		/**
		 * True once any entry is stored, regardless of how many GetItemInfo has returned.
		 */
		public static boolean IsItemInfoReady()
		{
			if (itemInfoList==null || itemInfoList.size() == 0)
				return false;
			else
				return true;
		}
		
		/**
		 * Returns entries in response order; with two entries the third call returns null until
		 * RequestItemInfo runs again.
		 */
		public static BillingItemInfo GetItemInfo()
		{
			if(itemInfoList == null || itemInfoIndex>=itemInfoList.size())
				return null;
			
			return itemInfoList.get(itemInfoIndex++);
		}
		
		
		/**
		 * True only when the service answers 0; exceptions are logged and give false.
		 */
		public static boolean ConsumeItem(String sku) 
		{
			boolean retVal = false;
			try {
				int response = mService.consumePurchase(BILLING_API_VERSION,
						main.getPackageName(), sku );
				if (response == 0) {
					retVal = true;
				}
			} catch (Exception e) 
			{
				RalveTroActivity.DebugLog("NLK_Billing :: ConsumeItem");
			}
			return retVal;
		}
		
		public static void onStart()
		{
			
		}
		
		public static void onStop() 
		{
			
		}
	 
}
