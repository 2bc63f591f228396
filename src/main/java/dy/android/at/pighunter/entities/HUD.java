/*
 * Draws the heads-up display: three heart icons per tank, shown full, half or empty by life,
 * placed from the left edge for the local tank and from the right edge for the remote tank. Below
 * the local hearts it draws a row of shot icons, normal bullets first and power bullets after.
 * setTanks must be called for anything to show, and init must run before render because it creates
 * every render item. The cell size for shot icons comes from the largest shot texture.
 */
package dy.android.at.pighunter.entities;

import android.util.Pair;

import dy.android.at.pighunter.R;
import dy.android.at.pighunter.model.Renderable;
import dy.android.at.pighunter.model.Texture;
import dy.android.at.pighunter.util.AU;
import dy.android.at.pighunter.util.RenderItem;
import dy.android.at.pighunter.util.TextureUtil;

import javax.microedition.khronos.opengles.GL10;

public class HUD extends Entity implements Renderable
{
    /**
     * Either tank may be null; render then skips that side.
     */
    private Tank mLocal;
    private Tank mRemote;

    /**
     * Index 0 is full, 1 is half, 2 is empty.
     */
    private Texture[] mLocalHeart;
    private Texture[] mRemoteHeart;

    private RenderItem[] mLocalItem;
    private RenderItem[] mRemoteItem;

    private Texture mShot;
    private Texture mPowerShot;
    private RenderItem mShotItem;
    private RenderItem mPowerItem;

    private int mWidth;
    private int mHeight;

    private float mCellHeight;
    private float mCellWidth;
    private float mCellCenterX;
    private float mCellCenterY;
    private float mCellOffsetY;
    private float mCellOffsetX;

    public void setTanks(Tank local, Tank remote)
    {
        mLocal = local;
        mRemote = remote;
    }

    @Override
    public void init(GL10 gl, int screen_w, int screen_h, int bitmap_w, int bitmap_h)
    {
        mWidth = screen_w;
        mHeight = screen_h;

        mLocalHeart = new Texture[3];
        mRemoteHeart = new Texture[3];

        mLocalItem = new RenderItem[3];
        mRemoteItem = new RenderItem[3];

        mLocalHeart[0] = TextureUtil.loadBitmap(gl, R.drawable.heart_local_full);
        mLocalHeart[1] = TextureUtil.loadBitmap(gl, R.drawable.heart_local_half);
        mLocalHeart[2] = TextureUtil.loadBitmap(gl, R.drawable.heart_local_empty);

        mRemoteHeart[0] = TextureUtil.loadBitmap(gl, R.drawable.heart_remote_full);
        mRemoteHeart[1] = TextureUtil.loadBitmap(gl, R.drawable.heart_remote_half);
        mRemoteHeart[2] = TextureUtil.loadBitmap(gl, R.drawable.heart_remote_empty);

        for (int i = 0; i < mLocalHeart.length; i++)
        {
            mLocalItem[i] = new RenderItem(mLocalHeart[i]);
            mLocalItem[i].init(gl, screen_w, screen_h);
            mLocalItem[i].setColor(1, 1, 1, 1);

            mRemoteItem[i] = new RenderItem(mRemoteHeart[i]);
            mRemoteItem[i].init(gl, screen_w, screen_h);
            mRemoteItem[i].setColor(1, 1, 1, 1);
        }

        mShot = TextureUtil.loadBitmap(gl, R.drawable.bullet);
        mShotItem = new RenderItem(mShot);
        mShotItem.init(gl, screen_w, screen_h);
        mShotItem.setColor(1, 1, 1, 1);

        mPowerShot = TextureUtil.loadBitmap(gl, R.drawable.extra_bullet);
        mPowerItem = new RenderItem(mPowerShot);
        mPowerItem.init(gl, screen_w, screen_h);
        mPowerItem.setColor(1, 1, 1, 1);
        
        setupShotBox(mShotItem, mPowerItem);
    }

    private void setupShotBox(RenderItem... items)
    {
        if (items == null || items.length == 0)
            return;

        // Float.MIN_VALUE is the smallest positive float, so the running max becomes the widest
        // and tallest of the items; the callback keeps the larger of each dimension.
        Pair<Float, Float> p = AU.fold(items, Pair.create(Float.MIN_VALUE, Float.MIN_VALUE),
                new AU.Function2<RenderItem, Pair<Float, Float>, Pair<Float, Float>>()
                {

                    @Override
                    public Pair<Float, Float> call(RenderItem item, Pair<Float, Float> u)
                    {
                        float w = Math.max(item.width, u.first);
                        float h = Math.max(item.height, u.second);
                        return Pair.create(w, h);
                    }

                });

        mCellWidth = p.first;
        mCellHeight = p.second;
        // Half the cell width is used later as the horizontal step between shot icons.
        mCellCenterX = mCellWidth / 2f;
        mCellCenterY = mCellHeight / 2f;
        mCellOffsetX = 6;
        // Because shotY subtracts this value, -18 moves the shot row by +18 in y.
        mCellOffsetY = -18;
    }

    @Override
    public void render(GL10 gl)
    {
        int[] pos;
        int y;
        
        if (mLocal != null)
        {
            int life = mLocal.getLife();

            // Heart centres sit 67 apart at x 35, 102 and 169; the remote side mirrors them from
            // the right edge.
            pos = new int[] { 35, 102, 169 };
            y = mHeight - 35;

            for (int i = 1; i <= 3; i++)
            {
                // Each heart covers two life points: heart i is full if life is at least 2i and
                // half if life is 2i-1. For example, life 3 gives full, half, empty.
                if (life >= i * 2) mLocalItem[0].render(gl, pos[i - 1], y, 0);
                else if (life == (i * 2 - 1)) mLocalItem[1].render(gl, pos[i - 1], y, 0);
                else mLocalItem[2].render(gl, pos[i - 1], y, 0);
            }

            // Render the tank's shots.
            int shots = mLocal.getShotsLeft();
            if (shots > 0)
            {
                // Places the shot row under the hearts: heart y minus half a heart height, minus
                // half a cell height, minus the offset.
                float shotY = y - mLocalHeart[0].height / 2f - mCellCenterY - mCellOffsetY;

                int powerBulletsLeft = mLocal.getPowerBulletsLeft();
                // Normal ammo is shots minus power bullets, clamped at 0. With 5 shots and 2 power
                // bullets, icons 0-2 are bullets and 3-4 are power.
                int ammo = shots - powerBulletsLeft < 0 ? 0 : shots - powerBulletsLeft;

                int i = 0;
                for (; i < ammo; i++)
                {
                    // x = 6 + halfCell*(i+1); with a cell width of 20 the icons sit at 16, 26, 36
                    // and so on.
                    float x = mCellOffsetX + mCellCenterX * (i + 1);
                    mShotItem.render(gl, x, shotY);
                }
                
                // i carries over from the previous loop, so power icons continue the same row
                // after the normal ones.
                for (; i < shots; i++)
                {
                    float x = mCellOffsetX + mCellCenterX * (i + 1);
                    mPowerItem.render(gl, x, shotY);
                }
            }
        }

        if (mRemote != null)
        {
            int life = mRemote.getLife();

            // Only hearts are drawn for the remote tank; it gets no shot row.
            pos = new int[] { mWidth - 35, mWidth - 102, mWidth - 169 };
            y = mHeight - 35;

            for (int i = 1; i <= 3; i++)
            {
                if (life >= i * 2) mRemoteItem[0].render(gl, pos[i - 1], y, 0);
                else if (life == (i * 2 - 1)) mRemoteItem[1].render(gl, pos[i - 1], y, 0);
                else mRemoteItem[2].render(gl, pos[i - 1], y, 0);
            }
        }
    }

    @Override
    public void process(long dt)
    {
    }

    @Override
    public int getRank()
    {
        return 10;
    }

    @Override
    public void destroy()
    {
    }
}
