/*
 * Builds the navigation action that leads from the story main screen to the story video list,
 * carrying one required VideoStoryEntity under the key "selected_video". Callers get the action
 * from toStoryVideoList, and Navigation reads getActionId and getArguments to pick the destination
 * and fill its argument Bundle. The receiving side reads that Bundle back through
 * StoryVideoListFragmentArgs.fromBundle, so the key string must match in both files.
 */
package com.brivarex.chat.fragments.story;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.brivarex.chat.R;
import com.brivarex.chat.entities.VideoStoryEntity;

import java.io.Serializable;
import java.util.HashMap;

public class StoryMainFragmentDirections {
  @NonNull
  public static ActionStoryMainToStoryVideoList toStoryVideoList(
      @NonNull VideoStoryEntity selectedVideo) {
    // A null video is rejected in the constructor, so this factory throws IllegalArgumentException
    // rather than return an action without its argument.
    return new ActionStoryMainToStoryVideoList(selectedVideo);
  }

  public static class ActionStoryMainToStoryVideoList implements NavDirections {
    /**
     * Raw map keyed by argument name; only "selected_video" is ever put in it, so the getters cast
     * its values back to VideoStoryEntity.
     */
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ActionStoryMainToStoryVideoList(@NonNull VideoStoryEntity selectedVideo) {
      if (selectedVideo == null) {
        throw new IllegalArgumentException("Argument \"selected_video\" is marked as non-null but "
            + "was passed a null value.");
      }
      this.arguments.put("selected_video", selectedVideo);
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __outBundle = new Bundle();
      if (arguments.containsKey("selected_video")) {
        VideoStoryEntity selectedVideo = (VideoStoryEntity) arguments.get("selected_video");
        // The type test looks at the declared class, not the value, so the branch is fixed for the
        // build: a Parcelable entity goes in with putParcelable, otherwise a Serializable one with
        // putSerializable, otherwise this throws. A null value would also take the Parcelable
        // branch, though the constructor keeps one from being stored.
        if (Parcelable.class.isAssignableFrom(VideoStoryEntity.class) || selectedVideo == null) {
          __outBundle.putParcelable("selected_video", Parcelable.class.cast(selectedVideo));
        } else if (Serializable.class.isAssignableFrom(VideoStoryEntity.class)) {
          __outBundle.putSerializable("selected_video", Serializable.class.cast(selectedVideo));
        } else {
          throw new UnsupportedOperationException(VideoStoryEntity.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
        }
      }
      return __outBundle;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public VideoStoryEntity getSelectedVideo() {
      return (VideoStoryEntity) arguments.get("selected_video");
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionStoryMainToStoryVideoList that = (ActionStoryMainToStoryVideoList) object;
      if (arguments.containsKey("selected_video") != that.arguments.containsKey("selected_video")) {
        return false;
      }
      // Values compare with VideoStoryEntity.equals, so two actions carrying equal but distinct
      // entity objects count as equal.
      if (getSelectedVideo() != null ? !getSelectedVideo().equals(that.getSelectedVideo()) : that.getSelectedVideo() != null) {
        return false;
      }
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int hashCode() {
      int result = 1;
      // With a video whose hashCode is 5 and an action id of 7, this gives 31 + 5 = 36, then 36 *
      // 31 + 7 = 1123.
      result = 31 * result + (getSelectedVideo() != null ? getSelectedVideo().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public String toString() {
      return "ActionStoryMainFragmentToStoryVideoListFragment(actionId=" + getActionId() + "){"
          + "selectedVideo=" + getSelectedVideo()
          + "}";
    }

    @Override
    public int getActionId() {
      // Generated navigation resource id; equals and hashCode both include it.
      return R.id.action_storyMainFragment_to_storyVideoListFragment;
    }
  }
}
