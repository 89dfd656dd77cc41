/*
 * Lists the articles stored in the local SQLite database and opens the tapped one in
 * FeedArticleItemActivity. onCreateView gets the shared database helper, wires a vertical
 * RecyclerView to an adapter that wraps the articles field, and then fills that field; refresh
 * runs the same load again. The adapter keeps the same ArrayList instance, so loading changes it
 * in place and then notifies the adapter. On a tap the whole list and the tapped index go into the
 * intent, and "notification" is set to "noclick" so the detail screen logs no push-click event.
 */
package com.daldatix.app.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daldatix.app.AppDatabaseHelper;
import com.daldatix.app.R;
import com.daldatix.app.feed.FeedArticleAdapter;
import com.daldatix.app.model.FeedArticle;
import android.support.v7.widget.DividerItemDecoration;
import com.daldatix.app.view.RecyclerItemClickListener;

import java.util.ArrayList;

public class ArticlesFragment extends Fragment {

    private FeedArticleAdapter adapter;
    private SQLiteDatabase database;
    private AppDatabaseHelper dbHelper;
    private ContentValues values;
    /**
     * This list is shared with the adapter, so it must be changed in place and never reassigned,
     * or the adapter would keep showing the old list.
     */
    ArrayList<FeedArticle> articles = new ArrayList<>();

    public ArticlesFragment() {

    }

    /**
     * Rebuilds articles from ArticlesTable with the newest _id first. It needs database and
     * adapter, which onCreateView sets, so it can only run after onCreateView. An empty table
     * leaves the list empty and writes a log line.
     */
    private void loadArticles() {
        articles.clear();
        Cursor cursorFrom = database.rawQuery("SELECT * FROM ArticlesTable ORDER BY _id DESC", null);
        if (cursorFrom.moveToFirst()) {
            do {
                int articleId = cursorFrom.getInt(cursorFrom.getColumnIndex("id_article"));
                String title = cursorFrom.getString(cursorFrom.getColumnIndex("title"));
                String content = cursorFrom.getString(cursorFrom.getColumnIndex("content"));
                FeedArticle article = new FeedArticle();
                article.setId(articleId);
                article.setTitle(title);
                article.setContent(content);
                articles.add(article);
            } while (cursorFrom.moveToNext());
        } else Log.d("myLogs", "No result data");
        // The adapter is notified even when no rows came back, so rows from an earlier load
        // disappear from the screen.
        adapter.notifyDataSetChanged();
        cursorFrom.close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_info_article_feed, container, false);
        dbHelper = AppDatabaseHelper.getInstance(getActivity());
        database = dbHelper.getWritableDatabase();
        values = new ContentValues();
        RecyclerView mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(llm);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        adapter = new FeedArticleAdapter(articles);
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Bundle extras = new Bundle();
                // The click position indexes the same list in the same order it is shown in, so
                // the detail screen picks the tapped article.
                extras.putSerializable("list", articles);
                final Intent i = new Intent(getContext(), FeedArticleItemActivity.class);
                i.putExtra("extra", extras);
                i.putExtra("position", position);
                i.putExtra("notification", "noclick");
                startActivity(i);
            }
        }));
        loadArticles();
        return rootView;
    }

    public void refresh() {
        loadArticles();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
