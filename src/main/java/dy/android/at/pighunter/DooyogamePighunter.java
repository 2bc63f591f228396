/*
 * Attaches exit behaviour to the single-player return button of a given activity. The button is
 * found by resource name. A tap calls endGame on the given Game and then asks the player to
 * confirm. Confirming finishes the activity with result code 200, while declining or cancelling
 * calls backGame.
 */
package dy.android.at.pighunter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import df.util.android.ResourceUtil;

import dy.android.at.pighunter.game.Game;

import java.util.ArrayList;
import java.util.List;

public class DooyogamePighunter {
    private static final String TAG = "df.util.app,DooyogamePighunter";
    private static List<Integer> levelList = new ArrayList<Integer>();
    
    /**
     * Must be called after the activity's layout is set, because the button is looked up in the
     * activity's current view hierarchy.
     */
    public static void setGameButtonForSingleGame(final Activity context, final Class clazz, final Game game) {
        
        // The id is resolved by name at run time, so the calling activity's layout must contain an
        // ImageButton named single_game_return.
        int returnButtonId = ResourceUtil.getIdResourceIdFromName(context, "single_game_return");
        ImageButton returnImageButton = (ImageButton) context.findViewById(returnButtonId);
        
        returnImageButton.setOnClickListener(new View.OnClickListener() {

            
            @Override
            public void onClick(View view) {
                // endGame runs before the prompt appears. The negative choice, or dismissing the
                // prompt, calls backGame; the positive one closes the activity.
                game.endGame();
                    AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle("温馨提示")
                    .setMessage("您确定要退出游戏？")
                    .setPositiveButton("是", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            Intent intent = new Intent();
                            intent.setClass(context, clazz);
                            // The result intent carries only the class passed in as clazz, and the
                            // caller receives it with code 200 in onActivityResult.
                            context.setResult(200, intent);
                            context.finish();
                        }
                    })
                    .setNegativeButton("否", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            game.backGame();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            game.backGame();
                        }
                    });
            
                    
                    // The dialog is built on the calling activity, so it shows over that
                    // activity's window.
                    builder.create().show();
        
            }
        });
        
        
        
    }

}
