package com.galranor.galranor.api.responses;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * The user's orders (beepers): each one a pass bought for a gym.
 */
public class BeepersResponse {
    private List<Beeper> beepers;

    public List<Beeper> getBeepers() {
        return beepers;
    }

    /**
     * Serializable so an order can be handed to the order detail screen as an intent extra.
     */
    public static class Beeper implements Serializable {
        /**
         * The code shown at the gym; the order detail displays it.
         */
        private String userBeeper;
        private int gymId;
        private String gymName;
        private int mainPictureId;
        /**
         * Shown in euros with two decimals.
         */
        private float price;
        private boolean expired;
        /**
         * Can be null; the order is then shown as lapsed.
         */
        private Date expiredAt;

        public String getUserBeeper() {
            return userBeeper;
        }

        public int getGymId() {
            return gymId;
        }

        public String getGymName() {
            return gymName;
        }

        public int getMainPictureId() {
            return mainPictureId;
        }

        public float getPrice() {
            return price;
        }

        public boolean isExpired() {
            return expired;
        }

        public Date getExpiredAt() {
            return expiredAt;
        }
    }
}
