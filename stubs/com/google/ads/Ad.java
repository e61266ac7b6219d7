// Stand-in for the AdMob SDK's Ad, which no registry serves: an ad that a listener is told about.
package com.google.ads;

public interface Ad {
}
