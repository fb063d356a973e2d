// Stand-in for Braze's BrazeSdkAuthenticationErrorEvent: the server refused the user's SDK authentication signature.
package com.braze.events;

public class BrazeSdkAuthenticationErrorEvent {
}
