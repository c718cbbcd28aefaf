package com.valviren.sdk;

import java.io.Serializable;

/**
 * One row of the contribution leaderboard; Serializable so the list can go into an Intent extra.
 */
public class ContributionRankUser implements Serializable {
    private int rank;
    private String name;
    private int contribution;

    public ContributionRankUser(int rank, String name, int contribution) {
        this.rank = rank;
        this.name = name;
        this.contribution = contribution;
    }

    public int getRank() {
        return rank;
    }

    public String getName() {
        return name;
    }

    public int getContribution() {
        return contribution;
    }
}
