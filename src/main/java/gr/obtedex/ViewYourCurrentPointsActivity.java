/*
 * Shows the points from a ReceiptBonus passed in the intent under "receiptBonus", together with
 * its total points and user message. Up to five points appear as read-only stars, and larger
 * counts appear as a number instead.
 */
package gr.obtedex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import gr.obtedex.virtual_card.ReceiptBonus;
import gr.welnenia.smartmobiles.R;

public class ViewYourCurrentPointsActivity extends AppCompatActivity {
    private RatingBar points;
    private TextView pointsText;
    private TextView totalPoints, message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_your_current_point);

        Intent intent = getIntent();
        points = findViewById(R.id.points);
        pointsText = findViewById(R.id.pointsTextView);
        totalPoints = findViewById(R.id.total_points);
        message = findViewById(R.id.messageText);
        ReceiptBonus receiptBonus = (ReceiptBonus) intent.getSerializableExtra("receiptBonus");

        // For example, 7 points show the text "7" with the stars hidden, while 3 points show three
        // stars.
        if (receiptBonus.getPoints()> 5) {
            points.setVisibility(View.GONE);
            pointsText.setVisibility(View.VISIBLE);
            pointsText.setText(receiptBonus.getPoints() + "");
        } else {
            points.setVisibility(View.VISIBLE);
            pointsText.setVisibility(View.GONE);
            points.setNumStars(receiptBonus.getPoints());
        }


        // Makes the stars display-only, so the user cannot change the rating.
        points.setIsIndicator(true);
        totalPoints.setText(receiptBonus.getTotalPoints() + "");
        message.setText(receiptBonus.getUserMessage());


    }

    public void backButtonOnClickListener(View view){
        // Starts MainActivity without finishing this one.
        Intent intent=new Intent(this,MainActivity.class);
        startActivity(intent);
    }


}
