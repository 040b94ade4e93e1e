package com.midavia.weatherapps; /* TEMP dev only, not committed */ public class MainActivity extends android.app.Activity {}
