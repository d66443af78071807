package net.synoro.desktop

/** Маркер для загрузки ресурсов splash (bee_splash.svg) из classpath и Contents/Resources. */
internal object SplashResourceLoader
