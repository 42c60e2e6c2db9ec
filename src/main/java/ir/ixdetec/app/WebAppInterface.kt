package ir.ixdetec.app

class WebAppInterface(private val activity: MainActivity)
