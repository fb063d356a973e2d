/*
 * Holds one in-app billing purchase together with its result and which step, purchase or consume,
 * produced it.
 */
package org.cocos2dx.cpp;

import com.google.iab.IabResult;
import com.google.iab.Purchase;

class PurchaseResult
{
	
	public PurchaseResult(Purchase purchase, IabResult result, PurchaseStatus status) 
	{
		this.purchase = purchase;
		this.result = result;
		this.status = status;
	}
	
	PurchaseStatus status;
	Purchase purchase;
	IabResult result;
	
	
	
}
