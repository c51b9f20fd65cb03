/*
 * Plain holder for one tutorial entry, filled by TutorialUtils and read by TutorialListAdapter.
 */
package com.beltevik.fyuse.tutorial;

public class TutorialItem {
  String displayName;
  String userThumbURL;
  String videoURL;
  String name;
}
