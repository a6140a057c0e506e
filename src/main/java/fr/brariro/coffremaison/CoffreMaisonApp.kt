/*
 * Application subclass holding one Room database, built on first access to db.
 */
package fr.brariro.coffremaison

import android.app.Application
import androidx.room.Room
import fr.brariro.coffremaison.data.AppDatabase

class CoffreMaisonApp : Application() {
    val db: AppDatabase by lazy {
        Room.databaseBuilder(this, AppDatabase::class.java, "coffre_maison.db")
            .fallbackToDestructiveMigration()
            .build()
    }
}
