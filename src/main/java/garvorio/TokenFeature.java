/*
 * Holds one factor of a category score: a token, or the category description for the prior entry,
 * together with its category and probability; equality and hashing use only the token.
 */
package garvorio;

import com.daldato.optimizer.engine.antispam.model.Category;

public class TokenFeature {
    private String token;
    private Category category;
    /**
     * Always 0 as set by the constructor, and read only by toString.
     */
    private int count;
    private double prob;

    public TokenFeature(String token, Category category, double prob) {
        this.token = token;
        this.category = category;
        this.count = 0;
        this.prob = prob;
    }

    public double getProb() {
        return prob;
    }

    public String getToken() {
        return token;
    }

    @Override
	public int hashCode() {
        return token.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        boolean equal = false;
        if (obj != null && obj instanceof TokenFeature) {
            TokenFeature f = (TokenFeature) obj;
            equal = this.token.equals(f.getToken());
        }
        return equal;
    }

    @Override
	public String toString() {
        return String.format("[id=%s,category=%s,count=%d,prob=%f]",
                token, category, count, prob);
    }
}
