package com.renvofen.jlcam.ui.home.album
