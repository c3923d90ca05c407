/*
 * Reads the arguments of the story video list screen out of a Bundle into a typed holder that
 * exposes the one required VideoStoryEntity. Instances come only from fromBundle because the
 * constructor is private. It throws when the key is absent, when the value is null, or when the
 * entity class can be neither parcelled nor serialized. Equality and hashing use the selected
 * video alone.
 */
package com.brivarex.chat.fragments.story;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.brivarex.chat.entities.VideoStoryEntity;

import java.io.Serializable;
import java.util.HashMap;

public class StoryVideoListFragmentArgs {
  private final HashMap arguments = new HashMap();

  private StoryVideoListFragmentArgs() {
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public static StoryVideoListFragmentArgs fromBundle(@NonNull Bundle bundle) {
    StoryVideoListFragmentArgs __result = new StoryVideoListFragmentArgs();
    // Set before any read so that a parcelled VideoStoryEntity is rebuilt with the app's class
    // loader and not the default one.
    bundle.setClassLoader(StoryVideoListFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("selected_video")) {
      // Checked before the value is read, so an entity type that can be neither parcelled nor
      // serialized fails with UnsupportedOperationException whatever the bundle holds.
      if (!Parcelable.class.isAssignableFrom(VideoStoryEntity.class)
          && !Serializable.class.isAssignableFrom(VideoStoryEntity.class)) {
        throw new UnsupportedOperationException(VideoStoryEntity.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
      // A value of another type under this key makes this cast throw ClassCastException.
      VideoStoryEntity selectedVideo = (VideoStoryEntity) bundle.get("selected_video");
      if (selectedVideo == null) {
        throw new IllegalArgumentException("Argument \"selected_video\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("selected_video", selectedVideo);
    } else {
      // There is no default value to fall back on, so a missing key is an error rather than an
      // empty holder.
      throw new IllegalArgumentException("Required argument \"selected_video\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public VideoStoryEntity getSelectedVideo() {
    return (VideoStoryEntity) arguments.get("selected_video");
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean equals(Object object) {
    if (this == object) {
        return true;
    }
    if (object == null || getClass() != object.getClass()) {
        return false;
    }
    StoryVideoListFragmentArgs that = (StoryVideoListFragmentArgs) object;
    if (arguments.containsKey("selected_video") != that.arguments.containsKey("selected_video")) {
      return false;
    }
    if (getSelectedVideo() != null ? !getSelectedVideo().equals(that.getSelectedVideo()) : that.getSelectedVideo() != null) {
      return false;
    }
    return true;
  }

  @SuppressWarnings("unchecked")
  @Override
  public int hashCode() {
    int result = 1;
    // For a video whose hashCode is 5 this gives 31 + 5 = 36; a null video would give 31.
    result = 31 * result + (getSelectedVideo() != null ? getSelectedVideo().hashCode() : 0);
    return result;
  }

  @SuppressWarnings("unchecked")
  @Override
  public String toString() {
    return "StoryVideoListFragmentArgs{"
        + "selectedVideo=" + getSelectedVideo()
        + "}";
  }
}
