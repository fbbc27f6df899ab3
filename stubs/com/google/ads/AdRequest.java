/*
 * Stand-in for the ads SDK's AdRequest (com.google.ads), which is not served and not rebuilt.
 * It carries nothing: no ad is ever requested.
 */
package com.google.ads;

public class AdRequest {
}
