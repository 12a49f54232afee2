package tv.clear.player;

public final class MainActivity extends androidx.activity.ComponentActivity {
}
