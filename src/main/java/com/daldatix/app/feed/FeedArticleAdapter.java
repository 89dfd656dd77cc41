/*
 * Shows a list of FeedArticle objects in a RecyclerView, one inflated item_article row per entry.
 * Each RecyclerView callback hands off to a public typed method: one creates an ArticleViewHolder,
 * the other binds one article. Each row shows only the article's title, rendered from HTML markup.
 */
package com.daldatix.app.feed;

import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daldatix.app.R;
import com.daldatix.app.model.FeedArticle;

import java.util.List;

public class FeedArticleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    List<FeedArticle> articles;

    public FeedArticleAdapter(List<FeedArticle> articles) {
        this.articles = articles;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the view shows no rows.
        return articles == null ? 0 : articles.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createArticleViewHolder(parent, viewType);
    }

    public ArticleViewHolder createArticleViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself. The parent is passed
        // only so the layout's parameters resolve against it.
        final View articleView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_article, parent, false);
        return new ArticleViewHolder(articleView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder returns an ArticleViewHolder for every
        // viewType.
        bindArticle((ArticleViewHolder) holder, position);
    }

    public void bindArticle(ArticleViewHolder holder, int position) {
        final FeedArticle article = articles.get(position);
        holder.infoView.setText(Html.fromHtml(article.getTitle()));
    }

    class ArticleViewHolder extends RecyclerView.ViewHolder {

        TextView infoView;

        public ArticleViewHolder(View itemView) {
            super(itemView);
            infoView = (TextView) itemView.findViewById(R.id.textViewInfo);
        }
    }


}
