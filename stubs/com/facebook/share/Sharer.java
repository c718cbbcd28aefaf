// Stand-in for the Facebook SDK's Sharer: holds the result type of a share.
package com.facebook.share;

/**
 * The sharing side; its Result is what a completed share hands its callback.
 */
public interface Sharer {
    /**
     * A completed share, with the id of its post (null when the result named none).
     */
    final class Result {
        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }

        public String getPostId() {
            return postId;
        }
    }
}
