/*
 * Hosts the Flutter app using FlutterActivity's default behaviour, overriding nothing.
 */
package com.brinorio.audiograb

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity()
