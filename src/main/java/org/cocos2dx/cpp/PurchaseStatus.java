/*
 * Marks which billing step finished: a consume or a purchase.
 */
package org.cocos2dx.cpp;

enum PurchaseStatus
{
	CONSUME_FINISHED,
	PURCHASE_FINISHED,
}
